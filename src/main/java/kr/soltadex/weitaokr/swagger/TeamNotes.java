/*
 * Holds fixed sample request bodies as string constants, one per operation. Each shows the same
 * outer envelope (id, method, sign, source, timestamp, access_key) wrapping an operation-specific
 * data object. Most constants start with a Chinese label and separate lines with the HTML <br>
 * tag, so they display as multi-line text when rendered as HTML. EXPORT and REFUND use newline
 * characters instead. Nothing here is computed or changed at run time; callers only read the
 * values.
 */
package kr.soltadex.weitaokr.swagger;

/**
 * Every field is a compile-time constant, so any class that reads one gets the text copied into
 * its own compiled code. After editing a value, recompile the classes that use it, or they keep
 * the old text.
 */
public final class TeamNotes {
    /**
     * The data object carries a user_id and a team name. QUERYTEAMBYNAME holds exactly the same
     * text, so changing one does not change the other.
     */
    public static final String TEAM = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"name\": \"团队名称\"<br>}<br>}";

    /**
     * Unlike the <br> constants, this one has no leading label and breaks lines with \n, so it
     * reads as plain JSON. Its data asks for one page through page_num and page_size (0 and 10),
     * plus a type and a begin/end time window.
     */
    public static final String EXPORT = "{\n" +
            "\"id\": \"string\",\n" +
            "\"method\": \"string\",\n" +
            "\"sign\": \"string\",\n" +
            "\"source\": \"WHALE\",\n" +
            "\"timestamp\": \"string\",\n" +
            "\"access_key\": \"string\",\n" +
            "\"data\": {\n" +
            "\"page_num\":\"0\",\n" +
            "\"page_size\":\"10\",\n" +
            "\"type\":\"data\",\n" +
            "\"begin_time\": \"2019-01-14 00:00:00\",\n" +
            "\"end_time\": \"2019-01-19 00:00:00\"\n" +
            "}\n" +
            "}";

    /**
     * The data holds only a corp_code, with no user or team field.
     */
    public static final String batchApplyTeam = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"corp_code\": \"C10055\"<br>}<br>}";

    /**
     * The label is joined straight onto the opening brace with no separator, and the body is
     * indented with tabs and \n. The whole + chain is still a constant expression, so it is folded
     * into one string at compile time. The data names an order, an outbound refund number and a
     * refund_fee given as a string.
     */
    public static final String REFUND = "测试参数" + "{\n" +"\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\",\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"order_id\": \"5b64084fca2d3c4fb51a8e4c\",\n" +
            "\t\t\"out_refund_no\": \"5b64084fca2d3c4fb51a8e4c--45a5\",\n" +
            "\t\t\"refund_fee\": \"0.1\"\n" +
            "\t\n" +
            "\t}\n" +
            "}";

    /**
     * The data takes a user, a team, a start and end date in year-month-day form, and a query_type
     * whose listed values are 0, 1 and 2.
     */
    public static final String PARAM_STRING = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\",<br>\"begin_date\": \"开始日期，格式：2018-03-04\",<br>\"end_date\": \"结束时日期，格式：2018-03-04\",<br>\"query_type\": \"查询类型，可选值：0[待支付],1[待发货],2[发货]\"<br>}<br>}";

    /**
     * Same text as TEAM.
     */
    public static final String QUERYTEAMBYNAME = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"name\": \"团队名称\"<br>}<br>}";

    /**
     * Looks up a single team: the data pairs the user_id with a team_id instead of a name.
     */
    public static final String QUERYTEAMBYID = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"team_id\": \"团队主键\"<br>}<br>}";

    /**
     * The smallest data object of the team queries, holding only user_id.
     */
    public static final String QUERYALLTEAM = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆用户主键\"<br>}<br>}";

    /**
     * The data names the team, the applicant, an inviter left empty when there is none, a type of
     * join_team or out_team, and a free-text explanation.
     */
    public static final String MEMBERSAPPLY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"team_id\": \"团队主键\",<br>\"apple_user_id\": \"申请人主键\",<br>\"invitation_user_id\": \"敫请人主键，没有邀请人时为空\",<br>\"type\": \"申请类型，join_team：申请加入团，out_team：申请退出团\",<br>\"explain\": \"申请说明\"<br>}<br>}";

    /**
     * Filters by team with status (apply, accept, ignore) and type (join_team, out_team); the text
     * says an empty value for either means all. GETMEMBERSAPPLYDATA carries identical text.
     */
    public static final String GETMEMBERSAPPLYCOUNT = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"team_id\": \"团队主键\",<br>\"status\": \"状态，apply：申请，accept：接受，ignore：忽略 值为空时查询所有状态\",<br>\"type\": \"操作类型，join_team：申请加入团，out_team：申请退出团 值为空时查询所有类型\"<br>}<br>}";

    /**
     * Identical to GETMEMBERSAPPLYCOUNT, but the two are separate literals, so they must be kept
     * in step by hand.
     */
    public static final String GETMEMBERSAPPLYDATA = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"team_id\": \"团队主键\",<br>\"status\": \"状态，apply：申请，accept：接受，ignore：忽略 值为空时查询所有状态\",<br>\"type\": \"操作类型，join_team：申请加入团，out_team：申请退出团 值为空时查询所有类型\"<br>}<br>}";

    /**
     * The inner data id is the application's key, distinct from the envelope id above it.
     * is_material_admin takes Y or N, and grade_id picks the tag. ACCEPTCHILDTEAMAPPLY holds the
     * same text.
     */
    public static final String ACCEPTAPPLY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"id\": \"入团申请主键\",<br>\"is_material_admin\": \"Y/N是否素材管理员\",<br>\"grade_id\": \"标签主键\"<br>}<br>}";

    /**
     * The data needs only the application key; REFUSECHILDTEAMAPPLY is identical.
     */
    public static final String REFUSEMEMBERAPPLY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"id\": \"申请主键\"<br>}<br>}";

    /**
     * The widest of the four batch-setting samples: besides operator, team and the members array,
     * it sets is_admin, is_material_admin (both Y/N) and grade_id together. The three constants
     * below keep the same first three fields and add just one of these settings each.
     */
    public static final String BATCHSETMEMBERAUTHORITY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"操作用户主键，不能为空\",<br>\"team_id\": \"团队主键，不能为空\",<br>\"members\": \"用户主键数组，不能为空，格式：[\"用户1主键\",\"用户2主键\"]\",<br>\"is_admin\": \"是否是管理员，不能为空，格式：Y/N\",<br>\"is_material_admin\": \"是否是素材管理员，不能为空，格式：Y/N\",<br>\"grade_id\": \"团队等级主键，不能为空\"<br>}<br>}";

    /**
     * Sets only is_admin for the listed members.
     */
    public static final String BATCHSETMEMBERADMIN = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"操作用户主键，不能为空\",<br>\"team_id\": \"团队主键，不能为空\",<br>\"members\": \"用户主键数组，不能为空，格式：[\"用户1主键\",\"用户2主键\"]\",<br>\"is_admin\": \"是否是管理员，不能为空，格式：Y/N\"<br>}<br>}";

    /**
     * Sets only is_material_admin for the listed members.
     */
    public static final String BATCHSETMEMBERMATERIALADMIN = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"操作用户主键，不能为空\",<br>\"team_id\": \"团队主键，不能为空\",<br>\"members\": \"用户主键数组，不能为空，格式：[\"用户1主键\",\"用户2主键\"]\",<br>\"is_material_admin\": \"是否是素材管理员，不能为空，格式：Y/N\"<br>}<br>}";

    /**
     * Sets only grade_id for the listed members.
     */
    public static final String BATCHSETMEMBERGRADE = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"操作用户主键，不能为空\",<br>\"team_id\": \"团队主键，不能为空\",<br>\"members\": \"用户主键数组，不能为空，格式：[\"用户1主键\",\"用户2主键\"]\",<br>\"grade_id\": \"团队等级主键，不能为空\"<br>}<br>}";

    /**
     * For child-team applications, to_team_id and from_team_id name the two teams, type is
     * join_child_team or out_child_team, and license_id may be empty.
     */
    public static final String CHILDTEAMAPPLY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"申请人主键\",<br>\"to_team_id\": \"要加入到的团队主键\",<br>\"from_team_id\": \"要加入的团队主键\",<br>\"type\": \"申请类型，join_child_team：申请加入子团队，out_child_team：申请退出子团队\",<br>\"license_id\": \"证书主键，可为空\"<br>}<br>}";

    /**
     * Same text as ACCEPTAPPLY.
     */
    public static final String ACCEPTCHILDTEAMAPPLY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"id\": \"入团申请主键\",<br>\"is_material_admin\": \"Y/N是否素材管理员\",<br>\"grade_id\": \"标签主键\"<br>}<br>}";

    /**
     * Same text as REFUSEMEMBERAPPLY.
     */
    public static final String REFUSECHILDTEAMAPPLY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"id\": \"申请主键\"<br>}<br>}";

    /**
     * Same shape as GETMEMBERSAPPLYCOUNT, but the type values are the child-team ones.
     * GETCHILDAPPLYDATA repeats it exactly.
     */
    public static final String GETCHILDAPPLYCOUNT = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"team_id\": \"团队主键\",<br>\"status\": \"状态，apply：申请，accept：接受，ignore：忽略 值为空时查询所有状态\",<br>\"type\": \"操作类型，join_child_team：申请加入子团队，out_child_team：申请退出子团队 值为空时查询所有类型\"<br>}<br>}";

    /**
     * Identical to GETCHILDAPPLYCOUNT.
     */
    public static final String GETCHILDAPPLYDATA = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"team_id\": \"团队主键\",<br>\"status\": \"状态，apply：申请，accept：接受，ignore：忽略 值为空时查询所有状态\",<br>\"type\": \"操作类型，join_child_team：申请加入子团队，out_child_team：申请退出子团队 值为空时查询所有类型\"<br>}<br>}";

    /**
     * A combined count sample: type chooses empty, member or child, while apply_type uses the
     * shorter join/out values. status keeps apply/accept/ignore, and an empty value means all.
     */
    public static final String GETAPPLYCOUNT = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>\"user_id\": \"登陆人主键\",<br>\"team_id\": \"团队主键\",<br>\"type\": \"查询类型，可选值：\"\",member,child\",<br>\"status\": \"状态，apply：申请，accept：接受，ignore：忽略 值为空时查询所有状态\",<br>\"apply_type\": \"操作类型，join：申请加入，out：申请退出 值为空时查询所有类型\"<br>}<br>}";
}
