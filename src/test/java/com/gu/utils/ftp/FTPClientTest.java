/*
 * Runs FTPClient against an embedded Apache FtpServer with one user, whose home is a new temporary
 * directory, so uploads can be checked by reading the files straight from disk. testTransfers
 * covers type switching, directories, three upload sources, two download targets, listing and
 * deletion. testStreamedUploads covers writing through putToStream and newOutputWriter, with a
 * progress callback. testErrors covers a wrong password and a missing file. Each test logs in
 * itself, and tearDown stops the server.
 */
package com.gu.utils.ftp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import junit.framework.TestCase;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * FTPClient against an FTP server started here on port 21, which FTPControlSocket always uses.
 */
public class FTPClientTest extends TestCase {

    private FtpServer server;
    private File home;
    private FTPClient client;
    /**
     * Set by the callback in testStreamedUploads; it ends holding the last byte count reported.
     */
    private long lastProgress;

    protected void setUp() throws Exception {
        home = Files.createTempDirectory("ftphome").toFile();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // Clear-text storage lets the password set below be compared as given.
        userManagerFactory.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("gu");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the user upload, make directories and delete; without it the server
        // refuses those commands.
        user.setAuthorities(Arrays.asList(new Authority[] { new WritePermission() }));
        userManager.save(user);

        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        // The listener binds to the loopback interface only, the same host FTPClient is given
        // below.
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(21);
        serverFactory.addListener("default", listenerFactory.createListener());
        serverFactory.setUserManager(userManager);
        server = serverFactory.createServer();
        server.start();
        client = new FTPClient("127.0.0.1", "127.0.0.1");
    }

    protected void tearDown() {
        server.stop();
    }

    private byte[] serverFile(String path) throws IOException {
        // Reads the stored file directly under the user's home, bypassing FTP, to see exactly what
        // the server wrote.
        return Files.readAllBytes(new File(home, path).toPath());
    }

    public void testTransfers() throws Exception {
        client.login("gu", "secret");
        // Switching to ASCII and back must leave BINARY, which the byte-for-byte comparisons below
        // need, since ASCII mode may rewrite line endings.
        client.setType(FTPTransferType.ASCII);
        client.setType(FTPTransferType.BINARY);
        assertEquals(FTPTransferType.BINARY, client.getType());
        client.mkdir("dir");
        client.chdir("dir");

        // Filling by index cycles through every byte value, so any byte changed in transfer would
        // show.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File local = File.createTempFile("local", ".bin");
        local.deleteOnExit();
        FileOutputStream out = new FileOutputStream(local);
        out.write(bytes);
        out.close();

        // Each put returns the number of bytes sent, and all three sources must send the full
        // array.
        assertEquals(10000, client.put(local.getAbsolutePath(), "fromFile"));
        assertEquals(10000, client.put(bytes, "fromBytes"));
        assertEquals(10000, client.put(new ByteArrayInputStream(bytes), "fromStream"));
        assertTrue(Arrays.equals(bytes, serverFile("dir/fromFile")));
        // Downloads are checked both into memory and into a local file.
        assertTrue(Arrays.equals(bytes, client.get("fromBytes")));
        File fetched = File.createTempFile("fetched", ".bin");
        fetched.deleteOnExit();
        client.get(fetched.getAbsolutePath(), "fromStream");
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(fetched.toPath())));

        String listing = client.list().toString();
        assertTrue(listing, listing.indexOf("fromFile") > 0 && listing.indexOf("fromBytes") > 0 && listing.indexOf("fromStream") > 0);

        client.delete("fromFile");
        client.delete("fromBytes");
        client.delete("fromStream");
        client.chdir("..");
        // The directory is emptied first so that rmdir can remove it.
        client.rmdir("dir");
        assertFalse(new File(home, "dir").exists());
        client.quit();
    }

    public void testStreamedUploads() throws Exception {
        client.login("gu", "secret");
        client.setTransferCallback(new FileTransferReporter() {
            public void reportTransferStarted(String fileName, long fileSize) {
            }
            public void reportTransferProgress(long bytesTransferred) {
                lastProgress = bytesTransferred;
            }
            public void reportTransferError(String errorMessage) {
            }
            public void reportTransferDetails(String details) {
            }
            public void setShadowFileTransferReporter(FileTransferReporter shadow) {
            }
        });

        // Closing the gzip stream also closes the upload stream, which must happen before the
        // stored file is read below.
        GZIPOutputStream gzip = new GZIPOutputStream(client.putToStream("text.gz"));
        gzip.write("zipped text".getBytes("UTF-8"));
        gzip.close();
        InputStream unzipped = new GZIPInputStream(new ByteArrayInputStream(serverFile("text.gz")));
        byte[] text = new byte[100];
        int read = unzipped.read(text);
        assertEquals("zipped text", new String(text, 0, read, "UTF-8"));
        // The last progress report equals the stored compressed size, so progress counts the bytes
        // written after gzip.
        assertEquals(serverFile("text.gz").length, lastProgress);

        FTPOutputWriter writer = client.newOutputWriter("text.txt");
        writer.write("caf\u00e9");
        writer.close();
        // The check decodes the stored bytes as UTF-8, so the writer must encode its text that
        // way.
        assertEquals("caf\u00e9", new String(serverFile("text.txt"), "UTF-8"));
        client.quit();
    }

    public void testErrors() throws Exception {
        try {
            // A wrong password makes login throw FTPException, and the same client can still log
            // in afterwards.
            client.login("gu", "wrong");
            fail();
        } catch (FTPException e) {
        }
        client.login("gu", "secret");
        try {
            // Fetching a file that does not exist also throws FTPException.
            client.get("missing");
            fail();
        } catch (FTPException e) {
        }
        client.quit();
    }
}
