package kr.soltadex.starter.model;

/**
 * Outcome of a call, carried as "status" in the response envelope.
 */
public enum Status {
    SUCCESS, FAILED, ONGOING
}
