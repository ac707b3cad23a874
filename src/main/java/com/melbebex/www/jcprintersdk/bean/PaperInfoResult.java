package com.melbebex.www.jcprintersdk.bean;

/** Result of a paper calibration. */
public class PaperInfoResult extends BaseResult {
}
