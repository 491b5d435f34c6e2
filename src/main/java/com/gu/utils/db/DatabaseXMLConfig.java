/*
 * Reads an XML file whose root must be DATABASE. From its CONNECTION child and the given host,
 * port, SID and credentials it builds a DatabaseConnection, then registers each STATEMENT child as
 * a query on that connection. processXMLFile builds the connection before adding statements, since
 * addDBQuery is called on it. Callers then read the connection and the root's name attribute
 * through the getters.
 */
package com.gu.utils.db;

import com.gu.utils.xml.CannotParseDocumentException;
import com.gu.utils.xml.ReadXML;
import com.gu.utils.xml.XMLNode;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Create prepared statements from an XML file
 */
public class DatabaseXMLConfig
{
  public static final String XML_ROOT = "DATABASE";
  public static final String XML_DB_CONNECTION = "CONNECTION";
  public static final String XML_DB_STATEMENT = "STATEMENT";
  public static final String XML_DB_STATEMENT_PARAM = "PARAMETER";
  public static final String XML_DB_STATEMENT_SQL = "SQL";

  private String dbName;

  private DatabaseConnection connection = null;

  public DatabaseXMLConfig(String xmlFilename,String dbHostName,String dbPort,String dbSID,
                           String dbUserName,String dbPassword) throws CannotParseDocumentException, SQLException, DatabaseException
  {
    init(xmlFilename,dbHostName,dbPort,dbSID,dbUserName,dbPassword);
  }

  private void init(String xmlFilename,String hostName,String port,String sid,String userName,
                    String password) throws CannotParseDocumentException, SQLException, UndefinedQueryException, DatabaseException

  {
    ReadXML xmlReader = new ReadXML(xmlFilename);
    XMLNode root = xmlReader.getRootNode();

    // A missing root or any other root type fails with the file name and the type found; a root of
    // QUERIES, for example, names QUERIES in the message.
    if(root == null || !root.type.equals(XML_ROOT))
      throw new CannotParseDocumentException("XMLDBReader::constructor Root Node For Document " + xmlFilename +
                                             " Must Be " + XML_ROOT + ", but is " + (root == null ? null : root.type));
    processXMLFile(hostName,port,sid,userName,password,root);

    // Only the connection and the database name are kept once parsing ends.
    xmlReader = null;
    root = null;
  }

  public String getDatabaseName()
  {
    return dbName;
  }

  public DatabaseConnection getDatabaseConnection()
  {
    return connection;
  }

  // Process the XML file to extract the connection and all the queries
  private void processXMLFile(String hostName,String port,String sid,String userName,
                              String password,XMLNode root)  throws SQLException,
                                                                    DatabaseException
  {
    XMLNode node;

    dbName = root.getNameAttribute().value; // The database name is the root node's name attribute
    // Only one CONNECTION child is read and passed to the DatabaseConnection constructor.
    node = root.getChildNode(XML_DB_CONNECTION);
    processXMLConnection(hostName,port,sid,userName,password,node);
    processXMLStatements(root.getChildNodes(XML_DB_STATEMENT));
  }

  private void processXMLStatements(Iterator statements)
                                           throws SQLException,UndefinedQueryException,
                                                  DatabaseException,
                                                  UndefinedQueryParameterTypeException
  {
    XMLNode node;

    // Statements are added in document order; an exception from addDBQuery stops the loop and
    // leaves the earlier queries registered.
    while(statements.hasNext())
    {
      node = (XMLNode)statements.next();
      connection.addDBQuery(node);
    }
  }

  private void processXMLConnection(String hostName,String port,String sid,
                                    String userName,String password,
                                    XMLNode xmlConnection) throws SQLException
  {
    connection = new DatabaseConnection(hostName,port,sid,userName,password,xmlConnection);
  }
}
