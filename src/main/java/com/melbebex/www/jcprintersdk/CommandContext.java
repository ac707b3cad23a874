package com.melbebex.www.jcprintersdk;

/** The job's and the current page's settings that the job and page commands carry. */
public class CommandContext {
    public int density;
    public int labelType;
    public int mode;
    public int totalQuantity;
    /** Rows of the current page. */
    public int rows;
    /** Copies of the current page still to print. */
    public int copies;
}
