/*
 * Two shared instances, ASCII and BINARY, each carry the one-letter code FTPClient.setType sends
 * in its TYPE command.
 */
package com.gu.utils.ftp;

/**
 * An enumeration class for FTP file transfer modes.
 */
public class FTPTransferType {
	public static String ASCII_CHAR  = "A";
	public static String BINARY_CHAR = "I";

	public static FTPTransferType ASCII  = new FTPTransferType(ASCII_CHAR);
	public static FTPTransferType BINARY = new FTPTransferType(BINARY_CHAR);

	private String transferType;

	private FTPTransferType(String transferType) {
		this.transferType = transferType;
	}

	/**
	 * Matches only a String code such as BINARY_CHAR; an FTPTransferType argument instead goes to
	 * Object.equals, which compares identity.
	 */
	public boolean equals(String compareType) {
		return transferType.equals(compareType);
	}
}
