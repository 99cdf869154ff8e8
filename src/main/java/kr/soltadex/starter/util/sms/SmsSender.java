package kr.soltadex.starter.util.sms;

/**
 * SMS sender bean. The code injects it but calls nothing on it (SMS goes through NetWorkCommon),
 * so it holds nothing.
 */
public class SmsSender {
}
