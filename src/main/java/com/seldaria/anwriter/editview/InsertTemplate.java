/*
 * Plain holder with public fields and no constructor; the strings stay null and auto stays false
 * until assigned.
 */
package com.seldaria.anwriter.editview;

/**
 * An insertion from a syntax definition: label is shown in the insertions bar and the completion
 * menu, begin goes before the cursor (or selection) and end after it; auto opens the completion
 * popup after inserting.
 */
public class InsertTemplate {
	public String label;
	public String begin;
	public String end;
	public boolean auto;
}
