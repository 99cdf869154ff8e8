package kr.soltadex.starter.util.jdbc;

/**
 * Handle on the primary database (bean "primaryJdbcClient"). The code injects it but calls nothing on it,
 * and no DataSource is configured, so it holds nothing.
 */
public class JdbcClient {
}
