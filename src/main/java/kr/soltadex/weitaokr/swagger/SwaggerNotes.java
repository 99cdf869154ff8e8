/*
 * Holds sample request bodies as public string constants, one per API operation, each written as
 * JSON text inside an HTML-style note. Most constants follow one template: the prefix 测试参数 and a
 * <br>, then an envelope with access_key, data, id, method, sign, source and timestamp. Only the
 * data object changes between operations, the other envelope fields stay the placeholder "string",
 * and source holds "WHALE". The class has no methods and no mutable state. Every field is a
 * constant expression, so it can be used as an annotation attribute value, and classes that read
 * it take its value when they are compiled.
 */
package kr.soltadex.weitaokr.swagger;

/**
 * Has only static final fields, so it is read through the class name and needs no instance.
 * Nothing here parses or checks the bodies, so an edited sample is checked only by reading it. The
 * <br> tags give visible line breaks where the text is shown as HTML. The \n escapes break lines
 * only in raw text, because HTML treats a newline as plain whitespace.
 */
public class SwaggerNotes {
    /**
     * Sets the envelope that most later constants copy: each envelope value is the placeholder
     * "string" except source, and data holds only a phone number. The same sample phone appears in
     * LOGION, so the two examples can be read as one flow.
     */
    public static final String GET_CAPTCHA = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same envelope as GET_CAPTCHA, but data adds valid_code beside phone. Both data values are
     * written as quoted strings, not numbers.
     */
    public static final String LOGION = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"13000000000\",\"valid_code\":\"12312\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data carries only user_id, and its sample value is shaped like the phone numbers above
     * rather than like the short ids used in HomePage.
     */
    public static final String LOGIONOUT = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data mixes identity fields with settings: is_notice is shown with the single letter "N", and
     * avatar holds descriptive text instead of a real image path.
     */
    public static final String MOD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"13000000000\",\"user_id\":\"12312\",\"user_name\":\"12312\",\"is_notice\":\"N\",\"avatar\":\"头像\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data holds one user_id. The body is the same text as User_Info, but each is a separate
     * constant, so editing one leaves the other unchanged.
     */
    public static final String HomePage = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"0001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same body as HomePage, data with user_id "0001" only.
     */
    public static final String User_Info = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"0001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data has a single content field and no user_id, unlike most neighbouring samples.
     */
    public static final String sysMessage = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"content\":\"0001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data pairs phone with valid_code, like LOGION, but with short placeholder values instead of
     * a full phone number.
     */
    public static final String checkCaptcha = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"0001\",\"valid_code\":\"0001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Body is the same text as checkCaptcha, with phone and valid_code in data.
     */
    public static final String getQrcode = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"0001\",\"valid_code\":\"0001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data holds only user_id, with the same phone-shaped value as LOGIONOUT.
     */
    public static final String Binding = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";


    /**
     * The widest member sample: data mixes ids, names, a remark, a phone and a birthday in
     * year-month-day form. age and vip_sex are quoted strings, not numbers, and address_list is an
     * array holding a single empty object, so no address fields are shown.
     */
    public static final String VIP_ADD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"wx_id\":\"13000000000\",\"vip_name\":\"就睡觉觉啊\",\"vip_phone\":\"13000000000\",\"remark_name\":\"哈哈\",\"age\":\"10\",\"address_list\":[{}],\"vip_sex\":\"10\",\"head_img\":\"10\",\"birthday\":\"2018-10-11\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data has its own id beside user_id. It sits one level below the envelope id, so the two id
     * keys are separate and do not clash.
     */
    public static final String VIP_DEL = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"id\":\"2321321321\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Shows the paging pair used throughout: page_size "10" and page_num "0", both quoted. The
     * sample's first page is numbered 0, not 1.
     */
    public static final String All_vip = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Adds time in month-day form, with no year, to the usual user_id and paging pair.
     */
    public static final String searchBirthVip = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"time\":\"07-10\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same data shape as All_vip: user_id plus page_size and page_num.
     */
    public static final String wxLoginLog = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    public static final String delGroupMember = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"group_id\":\"werwr@chatroom\",\"wx_id\":\"ewrqqr\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data carries four keys, user_id, id, group_id and team_id, so one request names an item
     * along with its group and team.
     */
    public static final String Material_DEL = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"id\":\"00001\"\"group_id\":\"00001\"\"team_id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data holds user_id and the item id only, the smallest shape among the material samples.
     */
    public static final String Material_Query = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * query_type lists three choices separated by slashes, common, user and default, instead of
     * one value. material_group_id narrows the page to one group.
     */
    public static final String Material_Query_List = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"query_type\":\"common/user/default\",\"page_size\":\"10\",\"page_num\":\"0\",\"material_group_id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * vip_id is shown as an empty string beside material_id, so the sample leaves the member
     * unset.
     */
    public static final String Material_Save_Log = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"vip_id\":\"\",\"material_id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Only user_id and paging, with no group filter.
     */
    public static final String Material_Group_Query_List = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Most data values here are Chinese labels naming each field rather than real values.
     * material_type lists four numeric codes, 1 to 4, each with its meaning. The id key marks this
     * as a change to an existing item.
     */
    public static final String Material_MOD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"material_theme\":\"默认素材、用户素材\",\"user_id\":\"0001\",\"material_group_id\":\"素材组ID\",\"id\":\"00001\",\"material_content\":\"素材内容\",\"material_type\":\"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"material_qrcode\":\"二维码素材地址\",\"material_picture\":\"图片素材地址\",\"material_name\":\"素材名\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same fields as Material_MOD but without id, because an insert has no item yet. The
     * material_theme text tags its two choices with the numbers {2} and {1}.
     */
    public static final String Material_INSERT = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"material_theme\":\"默认素材{2}、用户素材{1}\",\"user_id\":\"0001\",\"material_group_id\":\"素材组ID\",\"material_content\":\"素材内容\",\"material_type\":\"素材类型（1-文字，2-图片，3-二维码，4-合成）\",\"material_qrcode\":\"二维码素材地址\",\"material_picture\":\"图片素材地址\",\"material_name\":\"素材名\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data holds only the owner's user_id and the new group's name.
     */
    public static final String Material_Group_INSERT = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00010\",\"material_group_name\":\"素材组名\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Adds id to the Material_Group_INSERT shape, which selects the group to rename.
     */
    public static final String Material_Group_MOD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00010\",\"id\":\"00001\",\"material_group_name\":\"素材组名\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Built from four literals joined with +. recurrence is written as a quoted value that spans
     * lines with real newline and tab characters, showing type as Custom or Fixed and value as a
     * slash list of periods, one of them with a ",1" suffix. vipList is an array of objects, each
     * with vip_id and vip_name.
     */
    public static final String Remind_INSERT = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"123213\",\"remind_time\":\"提醒时间(2017-10-11 12:22:11)\",\"recurrence\":\" {\n" +
            " \t\"type\": \"Custom/Fixed\",\n" +
            " \t\"value\": \"week/day/not/year/month/week,1\"\n" +
            " }\",\"content\":\"备忘内容\",\"vipList\":[{\"vip_id\":\"\",\"vip_name\":\"张三\"}]},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Adds id to the reminder fields. recurrence here is a short label, and vipList is written as
     * quoted text holding the array rather than as a bare array.
     */
    public static final String Remind_MOD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"123213\",\"id\":\"213123\",\"remind_time\":\"提醒时间(2017-10-11 12:22:11)\",\"recurrence\":\"重复周期\",\"content\":\"备忘内容\",\"vipList\":\"[{\"vip_id\":\"\",\"vip_name\":\"张三\"}]\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data needs only the reminder id and its owner's user_id.
     */
    public static final String Remind_DEL = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same two keys as Remind_DEL, with different sample values.
     */
    public static final String Remind_QUERY = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"id\":\"12312312312\",\"user_id\":\"1231231\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Combines paging with an id key, so this list sample also carries a single item id.
     */
    public static final String Remind_QUERYLIST = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";


    /**
     * Joined from many literals. Only the envelope lines carry <br>, while the data object is laid
     * out with \n and space indents. order_price is a bare number while every other amount here is
     * quoted. order_reback_time nests time and cycle, and recurrence is a single object with type
     * and value.
     */
    public static final String Order_INSERT = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": { \n" +
            "  \"user_id\" : \"13000000000\",\n" +
            "    \"productList\" : [ \n" +
            "        {\t\n" +
            "            \"product_id\":\"\",\n" +
            "            \"product_image_url\":\"\",\n" +
            "            \"product_name\" : \"测试商品\",\n" +
            "            \"product_desc\":\"5000ml装\",\n" +
            "            \"product_num\" : \"3\",\n" +
            "            \"product_price\" : \"12312\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"order_num\" : \"3\",\n" +
            "    \"order_freight\" : \"112\",\n" +
            "    \"order_reback_time\" : {\n" +
            "         \"time\":\"2017-01-11 11:11:11\",\n" +
            "         \"cycle\":\"每周\"\n" +
            "       },\n" +
            "    \"order_time\" : \"2017-01-11 11:11:11\",\n" +
            "    \"order_price\" : 123,\n" +
            "    \"order_vip\" : {\n" +
            "        \"vip_name\" : \"赵六\",\n" +
            "        \"vip_id\" : \"5a3c7b0143f091d145b93ec2\"\n" +
            "    },\n" +
            "    \"recurrence\" : {\n" +
            "        \"type\" : \"Custom/Fixed\",\n" +
            "        \"value\" : \"week/day/not/year/month/week,1\"\n" +
            "    }\n" +
            "    },\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Starts from an empty literal and has no 测试参数 prefix and no <br>, so the text is pure
     * tab-indented JSON. Each logisticsList entry nests its own product_list, beside the top-level
     * productList. pay_info, express_info and its address object group payment and delivery
     * details. recurrence becomes recurrenceList, an array, unlike Order_INSERT.
     */
    public static final String OrderV2_INSERT = "" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"13000000000\",\n" +
            "\t\t\"productList\": [{\n" +
            "\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t}],\n" +
            "\t\t\"logisticsList\": [{\n" +
            "\t\t\t\"order_id\": \"12313fdsfasfasdf\",\n" +
            "\t\t\t\"logistics_code\": \"121321312\",\n" +
            "\t\t\t\"logistics_name\": \"顺丰\",\n" +
            "\t\t\t\"shipper_code\": \"SF\",\n" +
            "\t\t\t\"product_list\": [{\n" +
            "\t\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t\t}]\n" +
            "\t\t}],\n" +
            "\t\t\"order_num\": \"3\",\n" +
            "\t\t\"order_freight\": \"112\",\n" +
            "\t\t\"pay_info\": {\n" +
            "\t\t\t\"pay_status\": \"1,0\",\n" +
            "\t\t\t\"pay_way\": \"online/offline\"\n" +
            "\t\t},\n" +
            "\t\t\"express_info\": {\n" +
            "\t\t\t\"is_postage\": \"Y\",\n" +
            "\t\t\t\"freight\": \"11\",\n" +
            "\t\t\t\"address\": {\n" +
            "\t\t\t\t\"name \": \"\",\n" +
            "\t\t\t\t\"phone \": \"13000000000 \",\n" +
            "\t\t\t\t\"city_name \": \"市辖区 \",\n" +
            "\t\t\t\t\"address \": \"示例路1号1号楼101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"赵六\",\n" +
            "\t\t\t\"vip_id\": \"5a3c7b0143f091d145b93ec2\"\n" +
            "\t\t},\n" +
            "\t\t\"recurrenceList\": [{\n" +
            "\t\t\t\"type\": \"Custom/Fixed\",\n" +
            "\t\t\t\"value\": \"week/day/not/year/month/week,1\"\n" +
            "\t\t}]\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}";
    /**
     * Follows the OrderV2_INSERT layout but adds id, pay_status and order_status to data. Both
     * status fields list their choices as "0/1/2". The rest of the body matches the insert sample
     * field for field, so the change request carries the whole order.
     */
    public static final String OrderV2_MOD = "" +
            "{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"13000000000\",\n" +
            "\t\t\"pay_status\": \"0/1/2\",\n" +
            "\t\t\"order_status\": \"0/1/2\",\n" +
            "\t\t\"id\": \"13000000000\",\n" +
            "\t\t\"productList\": [{\n" +
            "\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t}],\n" +
            "\t\t\"logisticsList\": [{\n" +
            "\t\t\t\"order_id\": \"12313fdsfasfasdf\",\n" +
            "\t\t\t\"logistics_code\": \"121321312\",\n" +
            "\t\t\t\"logistics_name\": \"顺丰\",\n" +
            "\t\t\t\"shipper_code\": \"SF\",\n" +
            "\t\t\t\"product_list\": [{\n" +
            "\t\t\t\t\"product_id\": \"\",\n" +
            "\t\t\t\t\"product_image_url\": \"\",\n" +
            "\t\t\t\t\"product_name\": \"测试商品\",\n" +
            "\t\t\t\t\"product_desc\": \"5000ml装\",\n" +
            "\t\t\t\t\"product_num\": \"3\",\n" +
            "\t\t\t\t\"product_price\": \"12312\"\n" +
            "\t\t\t}]\n" +
            "\t\t}],\n" +
            "\t\t\"order_num\": \"3\",\n" +
            "\t\t\"order_freight\": \"112\",\n" +
            "\t\t\"pay_info\": {\n" +
            "\t\t\t\"pay_stauts\": \"1\",\n" +
            "\t\t\t\"pay_way\": \"online/offline\"\n" +
            "\t\t},\n" +
            "\t\t\"express_info\": {\n" +
            "\t\t\t\"is_postage\": \"Y\",\n" +
            "\t\t\t\"freight\": \"11\",\n" +
            "\t\t\t\"address\": {\n" +
            "\t\t\t\t\"name \": \"\",\n" +
            "\t\t\t\t\"phone \": \"13000000000 \",\n" +
            "\t\t\t\t\"city_name \": \"市辖区 \",\n" +
            "\t\t\t\t\"address \": \"示例路1号1号楼101室 \",\n" +
            "\t\t\t\t\"country_name \": \"静安区 \",\n" +
            "\t\t\t\t\"province_name \": \"上海市 \"\n" +
            "\t\t\t}\n" +
            "\t\t},\n" +
            "\t\t\"order_time\": \"2017-01-11 11:11:11\",\n" +
            "\t\t\"order_amount\": 123,\n" +
            "\t\t\"order_amount_pay\": 123,\n" +
            "\t\t\"order_vip\": {\n" +
            "\t\t\t\"vip_name\": \"赵六\",\n" +
            "\t\t\t\"vip_id\": \"5a3c7b0143f091d145b93ec2\"\n" +
            "\t\t},\n" +
            "\t\t\"recurrenceList\": [{\n" +
            "\t\t\t\"type\": \"Custom/Fixed\",\n" +
            "\t\t\t\"value\": \"week/day/not/year/month/week,1\"\n" +
            "\t\t}]\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}";

    /**
     * Adds the order id to the Order_INSERT shape and gives each product a product_revisit_time.
     * product_image_url is filled with a relative storage path instead of an empty string.
     */
    public static final String Order_MOD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": { \n" +
            "  \"user_id\" : \"13000000000\",\n" +
            "    \"id\" : \"5a3c7b0143f091d145b93ec2\",\n" +
            "    \"productList\" : [ \n" +
            "        {\t\n" +
            "            \"product_id\":\"5a3c7b0143f091d145b\",\n" +
            "            \"product_image_url\":\"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\",\n" +
            "            \"product_name\" : \"测试商品\",\n" +
            "            \"product_desc\":\"5000ml装\",\n" +
            "            \"product_num\" : \"3\",\n" +
            "            \"product_revisit_time\" : \"2017-01-11 11:11:11\",\n" +
            "            \"product_price\" : \"12312\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"order_num\" : \"3\",\n" +
            "    \"order_freight\" : \"112\",\n" +
            "    \"order_reback_time\" : {\n" +
            "         \"time\":\"2017-01-11 11:11:11\",\n" +
            "         \"cycle\":\"每周\"\n" +
            "       },\n" +
            "    \"order_time\" : \"2017-01-11 11:11:11\",\n" +
            "    \"order_price\" : 123,\n" +
            "    \"order_vip\" : {\n" +
            "        \"vip_name\" : \"赵六\",\n" +
            "        \"vip_id\" : \"5a3c7b0143f091d145b93ec2\"\n" +
            "    },\n" +
            "    \"recurrence\" : {\n" +
            "        \"type\" : \"Custom/Fixed\",\n" +
            "        \"value\" : \"week/day/not/year/month/week,1\"\n" +
            "    }\n" +
            "    },\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Data needs the order id and the owner's user_id.
     */
    public static final String Order_DEL = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same keys as Order_DEL, with different sample values.
     */
    public static final String Order_QUERY = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"id\":\"12312312312\",\"user_id\":\"1231231\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * query_type lists its filter codes in the sample text: an empty string for all orders, then
     * -1, 0, 1 and 3 for the other states. The value also holds a real newline, which comes from
     * the + split of the literal. vip_id is empty, so no member filter is set.
     */
    public static final String Order_QUERYLIST = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"query_type\":\"全部：“”,待付款：-1 ,代发货：0 ,已发货：1 ,退货：3\n" +
            "\",\"page_size\":\"10\",\"page_num\":\"0\",\"vip_id\":\"\",\"id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * is_online_pay offers "N/Y". Three arrays hold objects rather than plain strings:
     * product_image_url entries each wrap one image_url, product_url entries pair url with title,
     * and product_description entries pair title with content. The sample shows five images, one
     * link and three description blocks.
     */
    public static final String Product_INSERT = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n" +
            "    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n" +
            "    \"is_online_pay\" : \"N/Y\",\n" +
            "    \"product_name\" : \"棒球服\",\n" +
            "    \"product_price\" : \"259\",\n" +
            "    \"product_num\" : \"1\",\n" +
            "    \"product_image_url\" : [ \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_url\" : [ \n" +
            "        {\n" +
            "            \"url\" : \"https://www.baidu.com/\",\n" +
            "            \"title\" : \"百度\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_description\" : [ \n" +
            "        {\n" +
            "            \"title\" : \"短款上衣\",\n" +
            "            \"content\" : \"秋季新款 时尚棒球服\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"多色可选\",\n" +
            "            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"时尚\",\n" +
            "            \"content\" : \"热卖新品  赶紧抢购吧\"\n" +
            "        }\n" +
            "    ]\n" +
            "},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Same arrays as Product_INSERT, plus id to select the product, and without is_online_pay.
     */
    public static final String Product_MOD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\":  {\n" +
            "    \"user_id\" : \"5a434d4cca2d3c2a3fa64f9d\",\n" +
            "    \"id\" : \"5a4ca2d3c2a3fa64f9d\",\n" +
            "    \"product_name\" : \"棒球服\",\n" +
            "    \"product_price\" : \"259\",\n" +
            "    \"product_num\" : \"1\",\n" +
            "    \"product_image_url\" : [ \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912902.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912785.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912869.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912886.jpg\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"image_url\" : \"goods_imgs/5a434d4cca2d3c2a3fa64f9d/5a434d4cca2d3c2a3fa64f9d-1514381912815.jpg\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_url\" : [ \n" +
            "        {\n" +
            "            \"url\" : \"https://www.baidu.com/\",\n" +
            "            \"title\" : \"百度\"\n" +
            "        }\n" +
            "    ],\n" +
            "    \"product_description\" : [ \n" +
            "        {\n" +
            "            \"title\" : \"短款上衣\",\n" +
            "            \"content\" : \"秋季新款 时尚棒球服\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"多色可选\",\n" +
            "            \"content\" : \"此款棒球服共3种颜色，可根据喜好选择\"\n" +
            "        }, \n" +
            "        {\n" +
            "            \"title\" : \"时尚\",\n" +
            "            \"content\" : \"热卖新品  赶紧抢购吧\"\n" +
            "        }\n" +
            "    ]\n" +
            "},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Joined from two literals; data names the product id, user_id and team_id.
     */
    public static final String Product_DEL = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"id\":\"123123123213\",\"user_id\":\"123213\"" +
            "\"team_id\":\"123213\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * The order is named by order_id here, not by the id key used in Order_QUERY and Order_DEL.
     */
    public static final String Order_Info = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"user_id\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * refund_kind lists two codes, 0 and 1, and type chooses "all" or "single". refund_amount and
     * the numeric fields inside refund_product (product_num, product_price, product_amount) are
     * bare numbers, while the ids stay quoted.
     */
    public static final String applyRefund = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"user_id\":\"13000000000\",\"refund_kind\":\" 0：仅退款  1：退货退款\",\"refuse_reason\":\"驳回理由\",\"team_id\":\"112321321321\",\"refund_amount\":100,\"type\":\"all/single\",\"refund_product\":[{ \"product_num\":1,\"team_id\":\"5b163c75d1d51e73740c7904\", \"product_price\":20.0,\"product_id\":\"5ba4523d4a723c66ece9c644\",\"team_product_id\":\"5bad9e084a723c0d19c2c441\",\"product_amount\":10}],\"description\":\"拍错了\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data carries order_id alone.
     */
    public static final String cancelRefund = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Joined from two literals; data carries order_id alone.
     */
    public static final String queryApplyRefund = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\"}" +
            "<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * logistics_info nests the carrier name and the tracking code under order_id. The whole data
     * object is one line, with no \n.
     */
    public static final String saveRefundLogistics = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"order_id\":\"5ae30cb97582b80b0a16a06e\",\"logistics_info\":{\"logistics_name\" : \"顺丰\", \"logistics_code\" : \"249390033004\"}}" +
            "<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Same shape as Remind_QUERYLIST: user_id, paging and an id.
     */
    public static final String Product_QUERYLIST = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"page_size\":\"10\",\"page_num\":\"0\",\"id\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data holds skuno alone, with no user_id.
     */
    public static final String queryGoods = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"skuno\":\"00001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data identifies the caller by open_id and app_id, not user_id. orderItem is written as
     * quoted text holding an array of objects with SL, SKUID and GOODSID.
     */
    public static final String JnbyOrderCreate = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"open_id\":\"00001\",\"app_id\":\"00001\",\"hash\":\"10\",\"orderItem\":\"[{\"SL\":\"1\",\"SKUID\":\"1202890\",\"GOODSID\":\"586566\"}]\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * type is "group", and orderItem holds product_id, team_id, sku_id and num for each line as
     * quoted text wrapping an array. The envelope opens with "{\n" and no space after the brace.
     */
    public static final String OrderCreate = "测试参数<br>{\n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"type\":\"group\",\"open_id\":\"00001\",\"activity_id\":\"00001\",\"app_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Reuses OrderCreate's orderItem shape with only user_id and activity_id beside it.
     */
    public static final String adjustStock = "测试参数<br>{\n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"activity_id\":\"00001\",\"orderItem\":\"[{\"product_id\":\"111111\",\"team_id\":\"111111\",\"sku_id\":\"1202890\",\"num\":\"1\"}]\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * The content format follows type: free text when type is "text", or two timestamps joined by
     * "~" when type is "date".
     */
    public static final String Order_Search = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"content\":\"搜索内容(文本类型 如：张/date类型 如：2017-10-04 00:00:00 ~ 2017-11-09 00:00:00)\",\"type\":\"text/date\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * material_name is the search term, next to user_id and paging.
     */
    public static final String Material_Search = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"material_name\":\"www\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Data has no user_id. Per the sample labels, data.id holds the sender and wx_id the receiver.
     * nick_name, head_img and message_date describe the message, and message_type is "text".
     */
    public static final String CHAT_TO_USER = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"wx_id\":\"接收者微信id\",\"nick_name\":\"王五\",\"head_img\":\"图片地址\",\"message_content\":\"内容\",\"message_type\":\"text\",\"message_date\":\"2017-10-11 12:12:22\",\"id\":\"发送者微信id\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Links one product_id to a user_id and a vip_id.
     */
    public static final String PRODUCT_LOG = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"product_id\":\"11111\",\"user_id\":\"1111\",\"vip_id\":\"1111\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * user_id holds a name-like sample value, not an id, next to vip_id and paging.
     */
    public static final String CHAT_Message = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"vip_id\":\"111\",\"user_id\":\"王五\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * A \n sits right after the data brace, before message_id, unlike the one-line data objects
     * nearby.
     */
    public static final String REMOVE_CHAT_Message = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\n\"message_id\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Paging for one user_id, with no vip_id.
     */
    public static final String CHAT_List = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data carries user_id alone.
     */
    public static final String readAllMessage = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * message_type offers three choices separated by Chinese commas. head_img and message_content
     * reuse the same label text as their sample values.
     */
    public static final String chatToVip = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"111\",\"nick_name\":\"王五\",\"head_img\":\"二维码素材地址\",\"message_content\":\"二维码素材地址\",\"message_type\":\"Text、Picture、Sharing\",\"message_date\":\"2017-10-11 12:12:22\",\"vip_id\":\"01001\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Pages through items for a user_id and vip_id pair.
     */
    public static final String chatProductList = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"vip_id\":\"10\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Names one product_id under a user_id and vip_id pair.
     */
    public static final String removeChatProduct = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"vip_id\":\"10\",\"product_id\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * message_content is the search text, and the results come back in pages.
     */
    public static final String searchMessgae = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"vip_id\":\"10\",\"message_content\":\"10\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Names the conversation by user_id, vip_id and wx_id together.
     */
    public static final String removeChatList = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"1231312\",\"vip_id\":\"10\",\"wx_id\":\"fasdf10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data is the user_id and vip_id pair alone.
     */
    public static final String VIP_L = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"vip_id\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Adds label_name to the user_id and vip_id pair.
     */
    public static final String VIP_Label = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"label_name\":\"10\",\"vip_id\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Adds vip_group_id to the user_id and vip_id pair.
     */
    public static final String Vip_Add_Group = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"vip_group_id\":\"10\",\"vip_id\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * One request can both add and remove: del and add are arrays of objects, each holding one
     * vip_id, applied to the vip_group_id given.
     */
    public static final String labelAddOrDelMember = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"del\":[{\"vip_id\":\"434234\"}],\"add\":[{\"vip_id\":\"112121\"}],\"vip_group_id\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Data holds the owner and the new group's name.
     */
    public static final String vipGroupCreate = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"vip_group_name\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * nick_name is a filter, combined with paging.
     */
    public static final String vipGroup = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"nick_name\":\"wang\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data carries user_id alone.
     */
    public static final String vipParam = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    //高端订制参数
    public static final String vipSearchPro = "测试参数<br>{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
            "\t\t\"page_size\": \"10\",\n" +
            "\t\t\"page_num\": \"0\",\n" +
            "\t\t\"amount_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "\t\t\"num_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "              \"address\": {\n" +
            "\t\t\t\"province\": \"北京市\",\n" +
            "\t\t\t\"city\": \"\"\n" +
            "\t\t},\n" +
            "            \"join_time\": {\n" +
            "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}";
    //最近消费会员 请求参数<br><br>
    public static final String vipRecentConsume = "测试参数<br>{\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"user_id\": \"5a41e29fca2d3c1382891745\",\n" +
            "\t\t\"page_size\": \"10\",\n" +
            "\t\t\"page_num\": \"0\",\n" +
            "\t\t\"amount_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "\t\t\"num_trade\": {\n" +
            "\t\t\t\"begin\": \"1\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t},\n" +
            "              \"address\": {\n" +
            "\t\t\t\"province\": \"北京市\",\n" +
            "\t\t\t\"city\": \"\"\n" +
            "\t\t},\n" +
            "            \"join_time\": {\n" +
            "\t\t\t\"begin\": \"2018-12-11 00:00:00\",\n" +
            "\t\t\t\"end\": \"\"\n" +
            "\t\t}\n" +
            "\t},\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\"\n" +
            "}";
    /**
     * query_type chooses "monthly" or "total" for the ranking window.
     */
    public static final String consumeVip = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"query_type\":\"monthly/total\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * query_type offers three windows: monthly, daily and next_monthly.
     */
    public static final String birthdayVip = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"query_type\":\"monthly/daily/next_monthly\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * query_type offers monthly, daily and weekly.
     */
    public static final String newVip = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"query_type\":\"monthly/daily/weekly\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Data has no user_id; vip_group_id, shown empty, selects the group whose members are paged.
     */
    public static final String vipGroupList = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"vip_group_id\":\"\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * status lists four codes, 0 to 3, with their meanings in the sample, and vip_id is empty.
     */
    public static final String vipCouponList = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"vip_id\":\"\",\"status\":\"0（未使用)、1（已锁定)、2（已使用)、3（已过期)\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * The flag text says that "true" includes member details and "false" leaves them out.
     */
    public static final String vipGroupQuery = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"王五\",\"flag\":\"true/false(true代表含会员信息反之则无)\",\"page_size\":\"10\",\"page_num\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * content is a quoted text meant to hold an array of objects.
     */
    public static final String levelMod = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"content\":\"[{:},{}]\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * channel offers two choices, and extra is an empty object. The envelope opens as "{<br>" with
     * no space or newline, and the literal is split across two lines with +.
     */
    public static final String PUSH_NOTIFICATION = "测试参数<br>{<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"用户id\",\"content\":\"通知内容\",\"channel\":\"Ali/Jpush\",\"title\":\"通知标题\"" +
            "\"extra\":{}},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same shape as PUSH_NOTIFICATION, but extra carries a type key.
     */
    public static final String PUSH_MESSAGE = "测试参数<br>{<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"用户id\",\"content\":\"内容\",\"channel\":\"Ali/Jpush\",\"title\":\"标题\"" +
            "\"extra\":{\"type\":\"login_success\"}},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * class_name is a fully qualified class name within the kr.soltadex.weitaokr.task package.
     */
    public static final String Jobcreate = "测试参数<br>{<br>\"access_key\": \"string\", \n<br>\"data\": {\"class_name\":\"kr.soltadex.weitaokr.task.order.settlement.SettlementJob\",\"recurrence\":{\"type\":\"login_success\"},\"channel\":\"Ali/Jpush\",\"title\":\"标题\",\"extra\":\"标题\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Has no envelope: the body is just name, url and dir, and the dir sample ends in a slash, so
     * it reads as a folder prefix for the name.
     */
    public static final String OSS_Create = "测试参数<br>{<br>\"name\":\"XXX.JPEG\",<br>\"url\":\"http://oss.example/cloud/material/wechat/1500557934996W8CazTQS.JPEG\",<br>\"dir\":\"cloud/test/\"<br>}";
    /**
     * Same shape as OSS_Create without url.
     */
    public static final String OSS_Remove = "测试参数<br>{<br>\"name\":\"XXX.JPEG\",<br>\"dir\":\"cloud/test/\"<br>}";
    /**
     * Same text as OSS_Remove.
     */
    public static final String OSS_Query = "测试参数<br>{<br>\"name\":\"XXX.JPEG\",<br>\"dir\":\"cloud/test/\"<br>}";
    /**
     * status is labelled as a status value, paired with user_id.
     */
    public static final String NotificationToApp = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"111\",\"status\":\"状态值\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Data pairs user_id with wx_id, both given the same phone-shaped sample.
     */
    public static final String GetFriend = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"wx_id\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * member_wx_ids is one comma-separated string, not an array, and group_wx_id names the target
     * group.
     */
    public static final String addGroupMembers = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"member_wx_ids\":\"121,212,121\",\"group_wx_id\":\"fs1r\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * friend_wx_id names the contact to add for user_id.
     */
    public static final String addFriend = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"13000000000\",\"friend_wx_id\":\"fs1r\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Reports a client error: app_platform, the log text, the app version and user_id.
     */
    public static final String ErrorLog = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"app_platform\":\"Android\",\"log\":\"错误内容\",\"version\":\"0.0.1\",\"user_id\":\"011111\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * platform is the only data field and has the same sample value as ErrorLog's app_platform.
     */
    public static final String AppVersion = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"platform\":\"Android\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Data carries user_id alone.
     */
    public static final String agreement = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"1232131\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Looks up by phone instead of user_id.
     */
    public static final String agreementquery = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Same body as agreementquery, with phone alone in data.
     */
    public static final String auth = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"phone\":\"13000000000\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * logistics_name is the only search field.
     */
    public static final String baseInfoSearch = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"logistics_name\":\"顺丰\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * Only paging, with no user_id; here page_size holds "0" and page_num holds "10".
     */
    public static final String queryLogisticInfo = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"page_size\":\"0\",\"page_num\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

    /**
     * Names an order_id under a user_id.
     */
    public static final String Logistics_Query = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"order_id\":\"10\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * shipper_code and logistic_code together identify one shipment for user_id.
     */
    public static final String queryOrderTrace = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\",\"shipper_code\":\"10\",\"logistic_code\":\"0\"},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * data comes after timestamp rather than second, which changes nothing for a JSON reader
     * because object keys are unordered. The closing braces end in <br> tags, and the literal is
     * split across two lines.
     */
    public static final String QUERYPRODUCTSIMPLEINFO = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\"\n" +
            ",\"product_id\":\"10\"\n<br>}<br>}";
    /**
     * Same layout as QUERYPRODUCTSIMPLEINFO with data holding user_id only.
     */
    public static final String QUERYMYPRODUCTSIMPLEINFO = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\", \n<br>\"data\": {\"user_id\":\"00001\"\n<br>}<br>}";
    /**
     * Built from nine literals, with a <br> after each data key. src offers two choices and type
     * offers four. The sample lists product_id, material_id, activity_id and order_id together
     * with team_id, each given a label in place of a real id.
     */
    public static final String SHARELOG_ADD = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {<br>\"user_id\":\"13000000000\",\n<br>" +
            "\"src\":\"分享来源 详情页面detail/动态news\",\n<br>" +
            "\"type\":\"分享类型 商品product/素材material/活动activity/订单order\",\n<br>" +
            "\"product_id\":\"商品id\",\n<br>" +
            "\"material_id\":\"素材id\",\n<br>" +
            "\"activity_id\":\"活动id\",\n<br>" +
            "\"order_id\":\"订单id\",\n<br>" +
            "\"team_id\":\"团队id\"\n<br>" +
            "},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";
    /**
     * A shorter form of SHARELOG_ADD: user_id with product_id, material_id and team_id, and no
     * src, type, activity_id or order_id.
     */
    public static final String getshareUrl = "测试参数<br>{ \n<br>\"access_key\": \"string\", \n<br>\"data\": {<br>\"user_id\":\"13000000000\",\n<br>" +
            "\"product_id\":\"商品id\",\n<br>" +
            "\"material_id\":\"素材id\",\n<br>" +
            "\"team_id\":\"团队id\"\n<br>" +
            "},\n<br>\"id\": \"string\", \n<br>\"method\": \"string\", \n<br>\"sign\": \"string\", \n<br>\"source\": \"WHALE\", \n<br>\"timestamp\": \"string\" \n<br>}";

}
