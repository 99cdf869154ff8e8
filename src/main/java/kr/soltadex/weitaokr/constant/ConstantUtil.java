/*
 * Holds shared string constants: material type codes, relative request paths for the WX_
 * operations, login state names, storage folder prefixes, an export folder, the storage domain and
 * a role code. Every field is public static final with a literal value, so callers get the value
 * inlined at compile time, and changing one means recompiling those callers.
 */
package kr.soltadex.weitaokr.constant;

public class ConstantUtil {

    /**
     * Material type codes are matched as exact uppercase strings.
     */
    public static final String Material_TYPE_COMMON = "COMMON";   //公共素材
    public static final String Material_TYPE_USER = "USER";    //自定义素材
    public static final String Material_TYPE_DEFAULT = "DEFAULT";    //系统默认预设素材

    /**
     * Each path starts with "/", so appending one to a base URL that already ends in "/" would
     * produce a double slash.
     */
    public static final String  WX_USER_LOGIN_PATH = "/user/login";
    public static final String  WX_USER_RELOGIN_PATH = "/user/reLogin";
    public static final String  WX_USER_CHECK_LOGIN_PATH = "/user/checkLogin";
    public static final String  WX_USER_GET_getState_PATH = "/user/getState";
    public static final String  WX_USER_CHECK_STATUS_PATH = "/user/checkStatus";
    public static final String  WX_GET_FRIENDS_PATH     = "/user/getFriends";
    public static final String  WX_GET_GENQRCODE_PATH       = "/user/genQrcode";
    public static final String  WX_GET_GROUP_PATH       = "/user/getGroups";
    public static final String  WX_GET_ContactList_PATH       = "/user/getContactList";
    public static final String  WX_GET_resumeOnline_PATH       = "/user/resumeOnline";
    public static final String  WX_USER_LOGOUT_PATH     = "/user/logout";
    public static final String  WX_GET_Contact_PATH     = "/user/getContact";
    public static final String  WX_GET_getContactLabelList_PATH     = "/user/getContactLabelList";
    public static final String  WX_USER_AddContactLabel_PATH     = "/user/addContactLabel";
    public static final String  WX_USER_SetContactLabel_PATH     = "/user/setContactLabel";
    public static final String  WX_USER_removeContactLabel_PATH     = "/user/removeContactLabel";

    /**
     * Group member paths; singular and plural forms such as getGroupMembers and getGroupMemberList
     * are distinct endpoints.
     */
    public static final String  WX_USER_delGroupMember_PATH       = "/user/delGroupMember";
    public static final String  WX_USER_addGroupMember_PATH       = "/user/addGroupMember";
    public static final String  WX_GET_GROUPMEMBERS_PATH       = "/user/getGroupMembers";
    public static final String  WX_GET_GROUPMEMBERSLIST_PATH       = "/user/getGroupMemberList";

    public static final String  WX_ADD_GROUPMEMBERS_PATH       = "/user/addGroupMembers";
    public static final String  WX_GET_FRIEND_PATH       = "/user/getFriend";
    public static final String  WX_ADD_FRIEND_PATH       = "/user/addFriend";


    /**
     * The SNS paths also sit under /user. Only WX_SEND_TO_FRIENDS_PATH (/message) and
     * WX_GET_USER_PORT_PATH (/sys) use other prefixes.
     */
    public static final String  WX_SNS_UPLOAD_IMG       = "/user/snsUploadImg";
    public static final String  WX_SNS_PUBLISH_PICTURE  = "/user/snsPublishPicture";
    public static final String  WX_SNS_PUBLISH_LINK     = "/user/snsPublishLink";
    public static final String  WX_SNS_PUBLISH          = "/user/snsPublish";
    public static final String  WX_SNS_REMOVE           = "/user/snsRemove";
    public static final String  WX_USER_QRCODE          = "/user/getUserQRCode";

    public static final String  WX_SEND_TO_FRIENDS_PATH     = "/message/sendToFriend";

    public static final String  WX_GET_USER_PORT_PATH     = "/sys/info";

    /**
     * Login and status state names, lowercase and compared as exact strings.
     */
    public static final String WX_ONLINE = "online";
    public static final String WX_CONFIRM = "confirm";
    public static final String WX_SCAN = "scan";
    public static final String WX_LOGIN_SUCCESS = "login_success";

    public static final String OSS_CONTACT_AVATAR = "/contact_avatar/";
    public static final String OSS_MSG_IMGS = "/msg_imgs/";
    public static final String OSS_MSG_RECORDING = "/msg_recording/";
    public static final String OSS_WX_LOGIN_QRCODE = "login_qrcode/";

    public static final String EXPORTS_DIR = "exports/order/";

    /**
     * The domain ends with "/", so keys without a leading slash can be appended directly.
     */
    public static final String OSS_DOMAIN = "https://blob-storage.example/";

    public static final String ROLE_TYPE_R2000 = "R2000";   // 门店角色
}
