/*
 * Checked exception that carries only a caller-supplied message, with no cause or extra fields.
 */
package com.almetix.pdfviewer.exception;

/**
 * 没有找到文本
 * 
 *
 */
public class KGNotFindTextException extends Exception{

	private static final long serialVersionUID = -3525578342105225530L;

	public KGNotFindTextException(String message){
		super(message);
	}
}
