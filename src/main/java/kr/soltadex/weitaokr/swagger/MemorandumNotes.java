/*
 * Holds sample request bodies for a memo (reminder) API as compile-time String constants: create,
 * modify, delete and two query forms. Each one is JSON-like text, and its <br> tags act as line
 * breaks when the text is shown as HTML. Every sample puts the fields for its call inside "data".
 * Around that sits a shared envelope of access_key, id, method, sign, timestamp, and source fixed
 * to WHALE. The constants hold no logic and share no state.
 */
package kr.soltadex.weitaokr.swagger;

public final class MemorandumNotes {

    /**
     * In the CREATE sample, user_id is the logged-in user's key, remind_time uses yyyy-MM-dd
     * HH:mm:ss, and vipList pairs member IDs with member names. In recurrence, cycle is the number
     * of reminders: it must not be negative, and 0 means remind indefinitely. value pairs a unit
     * from seconds to year with a count such as 1. An empty start_time means now, and an empty
     * end_time is derived from cycle; when both cycle and end_time are set, end_time wins.
     */
    public static final String CREATE = "测试参数<br>" +
            "{<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
                 "\"user_id\": \"登陆用户主键\",<br>" +
                 "\"content\": \"提醒内容\",<br>" +
                 "\"remind_time\": \"yyyy-MM-dd HH:mm:ss\",<br>" +
                 "\"vipList\": [{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"},{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"}],<br>" +
                 "\"recurrence\": {\n" +
                 "                    \"remind_content\" : \"\",\n" +
                 "                    \"type\" : \"Custom/Fixed\",\n" +
                 "                    \"cycle\":\"2\",\t//提醒次数，不能为负，0：一直提醒\n" +
                 "                    \"value\" : \"seconds/minutes/hours/day/month/week/year,1\",\n" +
                 "\t\t\t\t\t\"start_time\":\"\",\t//格式：yyyy-MM-dd HH:mm:ss，空时，为当前时间\n" +
                 "\t\t\t\t\t\"end_time\":\"\"//格式：yyyy-MM-dd HH:mm:ss，空时，根据cycle计算，如果cycle与此字段同时有值时，此字段值优先\n" +
                 "<br>}},<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\"<br>" +
            "}";

    /**
     * MODIFY carries the same fields as CREATE plus data.id, which names the memo to change. id,
     * user_id and content are marked as required, vipList as optional, and the recurrence rules
     * match CREATE.
     */
    public static final String MODIFY = "测试参数<br>" +
            "{<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
                "\"id\": \"备忘录数据ID，不能为空，要修改的备忘ID\",<br>" +
                "\"user_id\": \"当前用户id 不能为空\",<br>" +
                "\"content\": \"提醒内容 不能为空\",<br>" +
                 "\"remind_time\": \"yyyy-MM-dd HH:mm:ss\",<br>" +
                "\"vipList\": [{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"},{\"vip_id\":\"会员ID\",\"vip_name\":\"会员名称\"}] 可空,<br>" +
                 "\"recurrence\": {\n" +
                 "                    \"remind_content\" : \"\",\n" +
                 "                    \"type\" : \"Custom/Fixed\",\n" +
                 "                    \"cycle\":\"2\",\t//提醒次数，不能为负，0：一直提醒\n" +
                 "                    \"value\" : \"seconds/minutes/hours/day/month/week/year,1\",\n" +
                 "\t\t\t\t\t\"start_time\":\"\",\t//格式：yyyy-MM-dd HH:mm:ss，空时，为当前时间\n" +
                 "\t\t\t\t\t\"end_time\":\"\"//格式：yyyy-MM-dd HH:mm:ss，空时，根据cycle计算，如果cycle与此字段同时有值时，此字段值优先\n" +
                 "}<br>},<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\"<br>" +
            "}";

    /**
     * DELETE needs only data.id and data.user_id, and user_id is required. Leaving id empty is
     * documented to delete every memo of that user instead of a single one.
     */
    public static final String DELETE = "测试参数<br>" +
            "{<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
                "\"id\": \"备忘录数据ID，可为空，为空时删除当前用户的所有备忘录\",<br>" +
                "\"user_id\": \"当前用户id 不能为空\"<br>" +
                "},<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\"<br>" +
            "}";

    /**
     * For QUERY, an empty id returns all of the user's memos. query_type filters by state: 0 for
     * completed, -1 for not completed, 1 for expired.
     */
    public static final String QUERY = "测试参数<br>" +
            "{<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
                "\"id\": \"备忘录数据ID，可为空，为空时查询当前用户的所有备忘录\",<br>" +
                "\"user_id\": \"当前用户id 不能为空\"<br>" +
                "\"query_type\": \"0已完成、-1未完成、1已过期\"<br>" +
                "},<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\"<br>" +
            "}";

    /**
     * SERECH holds the same text as QUERY character for character, so editing one sample leaves
     * the other unchanged.
     */
    public static final String SERECH = "测试参数<br>" +
            "{<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
                "\"id\": \"备忘录数据ID，可为空，为空时查询当前用户的所有备忘录\",<br>" +
                "\"user_id\": \"当前用户id 不能为空\"<br>" +
                "\"query_type\": \"0已完成、-1未完成、1已过期\"<br>" +
                "},<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\"<br>" +
            "}";
}
