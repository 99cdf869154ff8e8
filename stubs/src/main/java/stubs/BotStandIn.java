package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the personal-WeChat bot server (ports 8080 and 8081) that NetWorkCommon.commonwx calls from
 * WxServiceImpl, MessageServiceImpl(V1) and UserPortUtils. It keeps each user's (by user_id) login state, contacts,
 * contact labels, sent messages and moments in memory. /user/* and /sys/info answer {status, msg, data};
 * /message/sendToFriend answers {code, msg}. A call for a user who is not logged in fails with "User is not online".
 */
public class BotStandIn extends StandInServer {

    public static final String NOT_ONLINE = "User is not online";

    /** One bot account. */
    public static class User {
        public boolean online;
        public String wxId;
        public String uin;
        /** Contacts by wx_id; a wx_id ending in "@chatroom" is a group whose "member" lists wx_ids. */
        public final Map<String, JSONObject> contacts = new LinkedHashMap<>();
        public final JSONArray labels = new JSONArray();
        public final JSONArray sent = new JSONArray();
        public final Map<String, JSONObject> moments = new LinkedHashMap<>();
        int next;
    }

    public final Map<String, User> users = new LinkedHashMap<>();

    @Override
    protected synchronized byte[] answer(Request request) {
        JSONObject in = request.json();
        String userId = in.getString("user_id");
        User user = users.get(userId);
        switch (request.path) {
            case "/sys/info":
                JSONArray list = new JSONArray();
                users.forEach((id, u) -> list.add(new JSONObject().fluentPut("user_id", id).fluentPut("is_online", u.online)));
                return ok(new JSONObject().fluentPut("idle_service", "8081").fluentPut("total_user_list", list));
            case "/user/genQrcode":
                users.putIfAbsent(userId, new User());
                return ok(in);
            case "/user/login":
                User login = users.computeIfAbsent(userId, id -> new User());
                login.wxId = "wxid_" + userId;
                // the service uses a guide's uin and wx_id as one account id (VIPs carry either as u_uin)
                login.uin = login.wxId;
                login.online = true;
                return ok(new JSONObject().fluentPut("wx_id", login.wxId).fluentPut("uin", login.uin)
                        .fluentPut("head_img", "head/" + userId + ".jpg").fluentPut("nick_name", "nick_" + userId));
            case "/user/reLogin":
                if (user == null || user.wxId == null) {
                    return failed(NOT_ONLINE);
                }
                user.online = true;
                return ok(in);
            default:
        }
        if (user == null || !user.online) {
            return "/message/sendToFriend".equals(request.path)
                    ? text(new JSONObject().fluentPut("code", "-1").fluentPut("msg", NOT_ONLINE)) : failed(NOT_ONLINE);
        }
        String wxId = in.getString("wx_id");
        JSONObject contact = user.contacts.get(wxId);
        switch (request.path) {
            case "/user/logout":
                user.online = false;
                return ok(in);
            case "/user/checkStatus":
                return ok(new JSONObject().fluentPut("status", "online"));
            case "/user/resumeOnline":
                return ok(in);
            case "/user/getContactList":
                return ok(new JSONObject().fluentPut("contact_list", user.contacts.values()));
            case "/user/getFriends":
                JSONArray friends = new JSONArray();
                user.contacts.values().stream().filter(c -> "false".equals(c.getString("is_group"))).forEach(friends::add);
                return ok(new JSONObject().fluentPut("friend_list", friends));
            case "/user/getFriend":
                JSONArray found = new JSONArray();
                user.contacts.values().stream().filter(c -> c.getString("wx_id").equals(wxId)
                        || c.getString("nick_name").equals(in.getString("nick_name"))).forEach(found::add);
                return ok(found);
            case "/user/getContact":
                return contact == null ? failed("Contact not found") : ok(new JSONObject().fluentPut("contact_info", contact));
            case "/user/addFriend":
                String friendId = in.getString("group_wx_id") != null ? in.getString("group_wx_id") : wxId;
                contact = user.contacts.computeIfAbsent(friendId, id -> newContact(user, id, in.getString("nick_name")));
                return ok(contact);
            case "/user/getGroupMemberList":
            case "/user/getGroupMembers":
            case "/user/addGroupMember":
            case "/user/addGroupMembers":
            case "/user/delGroupMember":
                return group(user, in, request.path);
            case "/user/addContactLabel":
                JSONObject label = new JSONObject().fluentPut("id", String.valueOf(++user.next)).fluentPut("name", in.getString("label_name"));
                user.labels.add(label);
                return ok(label);
            case "/user/removeContactLabel":
                String labelId = in.getString("label_id");
                user.labels.removeIf(l -> ((JSONObject) l).getString("id").equals(labelId));
                user.contacts.values().forEach(c -> c.getJSONArray("label").remove(labelId));
                return ok(in);
            case "/user/setContactLabel":
                if (contact == null) {
                    return failed("Contact not found");
                }
                JSONArray labels = new JSONArray();
                String ids = in.getString("label_id");
                if (ids != null && !ids.isEmpty()) {
                    labels.addAll(Arrays.asList(ids.split(",")));
                }
                contact.put("label", labels);
                return ok(contact);
            case "/user/getContactLabelList":
                return ok(new JSONObject().fluentPut("contact_label_list", user.labels));
            case "/user/snsUploadImg":
                return ok(new JSONObject().fluentPut("upload_info", new JSONObject().fluentPut("img_key", in.getString("img_key"))
                        .fluentPut("big_url", "http://localhost:" + request.port + "/sns/" + userId + "/" + ++user.next + "/0")));
            case "/user/snsPublish":
            case "/user/snsPublishPicture":
            case "/user/snsPublishLink":
                JSONObject moment = in.fluentPut("id", String.valueOf(++user.next)).fluentRemove("user_id");
                user.moments.put(moment.getString("id"), moment);
                return ok(new JSONObject().fluentPut("publish_info", moment));
            case "/user/snsRemove":
                return user.moments.remove(in.getString("content_id")) == null ? failed("Moment not found") : ok(in);
            case "/message/sendToFriend":
                user.sent.add(in);
                return text(new JSONObject().fluentPut("code", "0").fluentPut("msg", "sent").fluentPut("msg_id", String.valueOf(++user.next)));
            default:
                return null;
        }
    }

    /** The group calls: the group is the contact named by group_id, group_wx_id or wx_id. */
    private byte[] group(User user, JSONObject in, String path) {
        String groupId = in.getString("group_id") != null ? in.getString("group_id")
                : in.getString("group_wx_id") != null ? in.getString("group_wx_id") : in.getString("wx_id");
        JSONObject group = user.contacts.get(groupId);
        if (group == null || !"true".equals(group.getString("is_group"))) {
            return failed("Group not found");
        }
        JSONArray members = group.getJSONArray("member");
        if (path.equals("/user/addGroupMember") || path.equals("/user/delGroupMember")) {
            members.remove(in.getString("wx_id"));
            if (path.equals("/user/addGroupMember")) {
                members.add(in.getString("wx_id"));
            }
        } else if (path.equals("/user/addGroupMembers")) {
            for (Object id : in.getJSONArray("member_wx_ids")) {
                if (!members.contains(id)) {
                    members.add(id);
                }
            }
        }
        group.put("member_count", String.valueOf(members.size()));
        JSONArray list = new JSONArray();
        for (Object id : members) {
            JSONObject known = user.contacts.get(id);
            list.add(new JSONObject().fluentPut("user_name", id).fluentPut("invited_by", group.getString("owner"))
                    .fluentPut("nick_name", known != null ? known.getString("nick_name") : id)
                    .fluentPut("small_head", known != null ? known.getString("head_img") : ""));
        }
        return ok(new JSONObject().fluentPut("group_id", groupId).fluentPut("member_list", list));
    }

    private static JSONObject newContact(User user, String wxId, String nickName) {
        boolean isGroup = wxId.endsWith("@chatroom");
        String name = nickName != null ? nickName : wxId;
        JSONArray members = new JSONArray();
        if (isGroup) {
            members.add(user.wxId);
        }
        return new JSONObject().fluentPut("wx_id", wxId).fluentPut("nick_name", name).fluentPut("sex", "1")
                .fluentPut("is_group", String.valueOf(isGroup)).fluentPut("member_count", String.valueOf(members.size()))
                .fluentPut("member", members).fluentPut("owner", isGroup ? user.wxId : "").fluentPut("u_uin", user.uin)
                .fluentPut("head_img", "head/" + wxId + ".jpg").fluentPut("province", "").fluentPut("city", "")
                .fluentPut("py_initial", name.substring(0, 1).toUpperCase()).fluentPut("remark_name", "")
                .fluentPut("remark_py_initial", "").fluentPut("label", new JSONArray());
    }

    private static byte[] ok(Object data) {
        return text(new JSONObject().fluentPut("status", "SUCCESS").fluentPut("msg", "ok").fluentPut("data", data));
    }

    private static byte[] failed(String msg) {
        return text(new JSONObject().fluentPut("status", "FAILED").fluentPut("msg", msg).fluentPut("data", new JSONObject()));
    }
}
