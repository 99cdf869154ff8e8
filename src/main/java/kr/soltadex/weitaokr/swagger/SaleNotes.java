/*
 * Keeps sample request bodies for sales achievement queries as String constants broken into lines
 * with <br>. The envelope fields come first, then a data object with user_id, query_type and
 * team_id.
 */
package kr.soltadex.weitaokr.swagger;

public class SaleNotes {

    /**
     * query_type picks the period as all, yearly, monthly or daily, and team_id names the team
     * whose figures are requested.
     */
    public static final String QUERYTEAMACHIEVEMENT = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"query_type\": \"all、yearly、monthly、daily\",<br>" +
            "\"team_id\": \"团队id\"<br>" +
            "}<br>" +
            "}";

    /**
     * Same text as QUERYTEAMACHIEVEMENT, team_id included, so a change to one sample has to be
     * copied to the other by hand.
     */
    public static final String QUERYSELFACHIEVEMENT = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"query_type\": \"all、yearly、monthly、daily\",<br>" +
            "\"team_id\": \"团队id\"<br>" +
            "}<br>" +
            "}";
}
