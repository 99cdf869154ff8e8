package kr.soltadex.business.entity.data;

/**
 * A generated mini-program code for a product: the same log_mp_code record as
 * {@link kr.soltadex.business.entity.LogMpCode}.
 */
public class LogMpCode extends kr.soltadex.business.entity.LogMpCode {
}
