/*
 * Stores and serves chat between a customer-service user (a User record found by user_id) and its
 * members (Vip records), with MongoDB holding history and Redis holding per-day buffers of
 * incoming messages. chatToUser takes each reported message. Messages not sent by the user are
 * appended to a Redis list keyed message@user_id@u_uin@day@vip_id. The user's own messages go
 * straight to the vip_message summary and vip_message_content history collections.
 * update__message_read later drains one member's last seven day buckets into vip_message_content,
 * refreshes the summaries through insert_message_to_mongo and deletes the keys; chatMessage and
 * readAllMessage call it, while chatList merges the Redis buffers with the Mongo summaries into
 * one sorted, paged list.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.ProductMessage;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.RedisUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.jdbc.JdbcClient;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.MessageService;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.service.common.UserPortUtils;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class MessageServiceImpl implements MessageService {


    private static final Logger log = LogManager.getLogger(MessageServiceImpl.class);


    @Autowired
    @Qualifier("primaryJdbcClient")
    JdbcClient jdbcClient;//primArydataSource数据库操作

    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    PushService pushService;
    @Autowired
    RedisClient redisClient;
    public static final String NotOnline = "User is not online";

    @Override
    @CacheEvict(value = "message", allEntries = true)
    public DataResponse chatToVip(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String message_type = data.getString("message_type");//发送消息类型
        String message_flag = data.getString("message_flag");
        String message_content = data.getString("message_content");//发送消息
        String user_id = data.getString("user_id");//客服user_id
        String vip_id = data.getString("vip_id");//会员vip_id
        String type = data.getString("type");//手机1 web 2
        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        query.addCriteria(Criteria.where("user_id").is(user_id));
        // This vip_id plus user_id query is kept and reused for the Vip upsert and the vip_message
        // update after a successful send, so all three address the same member.
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        if (null == vip){
            return new DataResponse().setMsg("会员不存在").setStatus(Status.FAILED);
        }
        String wx_id = vip.getWx_id();
        String is_group_vip = vip.getIs_group_vip();
        // A member with no is_group_vip value counts as a one-to-one chat. The group-only sender
        // fields are attached further down only when this value is "Y".
        if(StringUtils.isBlank(is_group_vip)) {
            is_group_vip = "N";
        }
        String nick_name = vip.getNick_name();
        // Payload for the outbound send. wx_id is the member's own WeChat id, and image_data is
        // copied from the request as is, so it is null when the request has none.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("wx_id", wx_id);

        jsonObject.put("msg_type", message_type);
        jsonObject.put("msg_content", message_content);
        //发送图片
        jsonObject.put("image_data", data.getString("image_data"));

        String port = null;

        JSONObject object = new JSONObject();
        object.put("message", "发送成功");

        /*代表手机端 web端为2*/
        if(StringUtils.isBlank(type)) {
            type = "1";
        }
        /*获取客服对应的uin和port*/
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        // The User record supplies u_uin, the port for the network call and the default sender
        // avatar and nick name; checkString is applied to the last two.
        User user_ = mongoTemplate.findOne(query_, User.class);
        String u_uin = "";
        String sender_vip_id = "";
        String sender_avatar = "";
        String sender_nick_name = "";
        String sender_wx_id = "";
        if(null != user_) {
           u_uin = user_.getUin();
           port = UserPortUtils.getUserPort(user_.getPort());
           sender_wx_id = user_.getWx_id();
           sender_avatar = kr.soltadex.common.util.StringUtils.checkString(user_.getHead_img());
           sender_nick_name = kr.soltadex.common.util.StringUtils.checkString(user_.getNick_name());
        } else {
            // This failure carries code -1 but no status, unlike the member-not-found failure
            // above it.
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }


        // Looks for a Vip that is the service user's own WeChat account under this user and uin.
        // When one is found, its head_img, nick_name and vip_id replace the sender defaults taken
        // from the User record. These sender fields are stored only for group members.
        Query query_wx = new Query();
        query_wx.addCriteria(Criteria.where("wx_id").is(sender_wx_id));
        query_wx.addCriteria(Criteria.where("u_uin").is(u_uin));
        query_wx.addCriteria(Criteria.where("user_id").is(user_id));
        Vip vip_by = mongoTemplate.findOne(query_wx, Vip.class);
        if(null != vip_by) {
            log.info("---vip_id-----" + vip_by.getVip_id());
            sender_avatar = vip_by.getHead_img();
            sender_nick_name = vip_by.getNick_name();
            sender_vip_id = vip_by.getVip_id();
        }
        try {
            //发送消息
            String result = NetWorkCommon.commonwx(jsonObject, "/message/sendToFriend", port);
            JSONObject result_back = JSON.parseObject(result);
            log.info("发送消息反馈" + result_back);
            // A reply without a code key falls through to failure. A code other than "0" returns
            // the reply's msg; only the exact text "User is not online" is swapped for a localized
            // message before it is returned.
            if (result_back.containsKey("code")) {
                if (!"0".equals(result_back.getString("code"))) {
                    String msg = result_back.getString("msg");
                    if ("User is not online".equals(msg)){
                        msg = "当前微信暂未绑定";
                    }
                    return new DataResponse().setMsg(msg).setStatus(Status.FAILED);
                }
                //查看会员是否存在 当前用户对应的私信是否存在
                String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
                JSONObject last_message = new JSONObject();

                last_message.put("message_content", message_content);
                last_message.put("message_type", message_type);
                last_message.put("message_flag", message_flag);
                last_message.put("message_date", time);
                // Direction "1" marks a message sent by the service user. chatToUser stores
                // incoming member messages as "0".
                last_message.put("message_direction", "1");
                last_message.put("type", type);
                last_message.put("is_group_vip", is_group_vip);
                if("Y".equals(is_group_vip)) {
                    last_message.put("sender_avatar", sender_avatar);
                    last_message.put("sender_nick_name", sender_nick_name);
                    last_message.put("sender_vip_id", sender_vip_id);
                    last_message.put("sender_wx_id", sender_wx_id);
                }

                // The upsert writes last_message and wx_id onto the Vip matched by vip_id and
                // user_id, creating a Vip if none matches. The same Update is then applied to
                // every vip_message document that matches the pair.
                Update update = new Update();
                update.set("last_message", last_message);
                update.set("wx_id", wx_id);
                mongoTemplate.upsert(query, update, Vip.class);
                //判断用户vip消息是否存在
                WriteResult writeResult_message = mongoTemplate.updateMulti(query, update, "vip_message");
                log.info("writeResult_message.getN()--" + writeResult_message.getN());
                // When no summary matched, one is created with the member's nick_name, an empty
                // head_img, is_active "Y" and the same last_message.
                if (writeResult_message.getN() == 0) {
                    log.info("--def_message-不存在-");
                    JSONObject vip_message = new JSONObject();
                    vip_message.put("vip_id",vip_id);
                    vip_message.put("user_id",user_id);
                    vip_message.put("u_uin",u_uin);
                    vip_message.put("wx_id",wx_id);
                    vip_message.put("is_active","Y");
                    vip_message.put("modified_date",time);
                    vip_message.put("created_date",time);
                    vip_message.put("modifier_id",user_id);
                    vip_message.put("creator_id",user_id);
                    vip_message.put("nick_name",nick_name);
                    vip_message.put("head_img","");
                    vip_message.put("last_message",last_message);
                    mongoTemplate.save(vip_message, "vip_message");
                }
                // This is the same object as last_message, not a copy, so the fields added below
                // also land in last_message. The upsert and the summary save have already been
                // issued by this point.
                JSONObject vip_message_content = last_message;
                vip_message_content.put("vip_id",vip_id);
                vip_message_content.put("user_id",user_id);
                vip_message_content.put("u_uin",u_uin);
                vip_message_content.put("wx_id",wx_id);
                vip_message_content.put("is_active","Y");
                vip_message_content.put("modified_date",time);
                vip_message_content.put("created_date",time);
                vip_message_content.put("modifier_id",user_id);
                vip_message_content.put("message_flag",message_flag);
                vip_message_content.put("creator_id",user_id);
                vip_message_content.put("is_group_vip",is_group_vip);
                if("Y".equals(is_group_vip)) {
                    vip_message_content.put("sender_avatar", sender_avatar);
                    vip_message_content.put("sender_nick_name", sender_nick_name);
                    vip_message_content.put("sender_vip_id", sender_vip_id);
                    vip_message_content.put("sender_wx_id", sender_wx_id);
                }
                // Each successful send adds one history document. Repeated sends of the same text
                // are stored as separate entries.
                mongoTemplate.save(vip_message_content, "vip_message_content");
                return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);

            }
            // Reached only when the reply had no code key at all.
            return new DataResponse().setMsg("发送失败").setStatus(Status.FAILED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new DataResponse().setMsg("发送失败").setStatus(Status.FAILED);
    }

    @Override
    public DataResponse chatToVipV2(DataRequest dataRequest) {
        return null;
    }


    /**
     * Records one message reported for a service user (user_id) and a WeChat contact (wx_id).
     * message_type picks the path. friend_add_request and unrecognized types return success
     * without writing, and notice messages handle only contact and group-name events. The five
     * content types are stored: the member is found or created, the message is buffered in Redis
     * or written to MongoDB depending on from_self, the Vip's last_message is upserted, and push
     * notifications go out.
     */
    @Override
    public DataResponse chatToUser(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        JSONObject pusToUser = new JSONObject();
        String message_type = data.getString("message_type");//发送消息类型
        String head_img = data.getString("head_img");
        String nickname = data.getString("nick_name");
        String description = data.getString("description");
        String message_content = data.getString("message_content");//发送消息
        String thumb_width = data.getString("thumb_width");//图片尺寸
        String thumb_height = data.getString("thumb_height");//图片尺寸
        Boolean is_silence = data.getBoolean("is_silence");//是否免打扰
        Boolean from_self = data.getBoolean("from_self");//客服还是会员
        String user_id = data.getString("user_id");
        String wx_id = data.getString("wx_id");
        // A missing is_silence counts as silent and a missing from_self as sent by the member.
        // With both defaults, notificationAliPush is skipped and only messagePush runs.
        if (null == is_silence ){
            is_silence = true;
        }
        if (null == from_self){
            from_self = false;
        }
        // Only an explicit true marks the chat as a group; null and false both give "N".
        Boolean is_group = data.getBoolean("is_group");//是否群聊
        String is_group_vip = "N";
        if(null != is_group && is_group) {
            is_group_vip = "Y";
        }
        //判断改user_id对应的数据库是否存在
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query, User.class);
        if(null == user) {
          return  new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String u_uin = user.getUin();
        // Incoming messages default to direction "0". The from_self branch switches the stored
        // copy to "1" before its history write.
        String message_direction = "0";//信息方向为0
        // A message_date supplied by the caller is kept as is. Otherwise the current time is used,
        // in the same format chatToVip writes.
        String message_date = null == data.getString("message_date") ? TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE) : data.getString("message_date");
        // The push payload shows description, not message_content, as its text.
        pusToUser.put("content",description);
        // Type names are matched case-insensitively and rewritten to the stored spelling. For
        // example, "PICTURE" becomes "Picture" and "TEXT" becomes "Text", while "Video" becomes
        // "video" and "ANIMATION" becomes "animation".
        if("picture".equals(message_type.toLowerCase())){
            message_type = "Picture";
        } else if ("recording".equals(message_type.toLowerCase())){
            message_type = "Recording";
        } else if ("text".equals(message_type.toLowerCase())){
            message_type = "Text";
        } else if ("animation".equals(message_type.toLowerCase())){
            message_type = "animation";
        } else if ("video".equals(message_type.toLowerCase())){
            message_type = "video";
        } else if ("friend_add_request".equals(message_type.toLowerCase())){//好友验证消息
            // Friend requests are only logged; no member is created until a matching notice
            // arrives.
            log.info("friend_add_request-" + data);
            return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
        }else if ("notice".equalsIgnoreCase(message_type)){//通知消息
            log.info("notice-" + data);
             // For this phrase, a member with the notice's nick name and group flag is created for
             // the wx_id, user_id and u_uin triple unless one exists. No head_img is set on this
             // path.
             if (message_content.contains("通过了你的朋友验证请求")){//通过好友验证
                 //新增会员
                 Query query_vip = new Query();
                 query_vip.addCriteria(Criteria.where("wx_id").is(wx_id));
                 query_vip.addCriteria(Criteria.where("user_id").is(user_id));
                 query_vip.addCriteria(Criteria.where("u_uin").is(u_uin));
                 Vip vip = mongoTemplate.findOne(query_vip, Vip.class);
                 if(null == vip) {
                       vip = new Vip();
                       vip.setNick_name(nickname);
                       vip.setVip_name(nickname);
                       vip.setUser_id(user_id);
                       vip.setU_uin(u_uin);
                       vip.setWx_id(wx_id);
                       vip.setIs_active("Y");
                       vip.setIs_group_vip(is_group_vip);
                       log.info(vip);
                       mongoTemplate.save(vip);
                 }
             }
            // Same creation as the block above, for the other phrase. The lookup on the same
            // triple stops a second record when both phrases appear in one notice.
            if (message_content.contains("你已添加")){//已添加好友
                //新增会员
                Query query_vip = new Query();
                query_vip.addCriteria(Criteria.where("wx_id").is(wx_id));
                query_vip.addCriteria(Criteria.where("user_id").is(user_id));
                query_vip.addCriteria(Criteria.where("u_uin").is(u_uin));
                Vip vip = mongoTemplate.findOne(query_vip, Vip.class);
                if(null == vip) {
                    vip = new Vip();
                    vip.setNick_name(nickname);
                    vip.setVip_name(nickname);
                    vip.setUser_id(user_id);
                    vip.setU_uin(u_uin);
                    vip.setWx_id(wx_id);
                    vip.setIs_active("Y");
                    vip.setIs_group_vip(is_group_vip);
                    log.info(vip);
                    mongoTemplate.save(vip);
                }
            }
             if (message_content.contains("修改群名为")){//修改群名称
                 BasicDBObject basicDBObject_ = new BasicDBObject();
                 BasicDBObject update = new BasicDBObject();
                 BasicDBObject query_ = new BasicDBObject();
                 // The new name starts two characters after the first "为" and ends one character
                 // before the end. For content ending in 为“Team”, the start skips 为 and the
                 // opening mark, and length - 1 drops the closing mark, leaving Team.
                 nickname = message_content.substring(message_content.indexOf("为") + 2, message_content.length() - 1);
                 basicDBObject_.put("nick_name", nickname);
                 log.info(basicDBObject_);
                 update.put("$set", basicDBObject_);
                 query_.put("wx_id", wx_id);
                 // The new name is set on every vip_message and def_vip document with this wx_id,
                 // whatever their user_id.
                 mongoTemplate.getCollection("vip_message").updateMulti(query_, update);
                 mongoTemplate.getCollection("def_vip").updateMulti(query_, update);
                 //push消息更新群名称
                 DataRequest pusdata = new DataRequest();
                 // This push has no vip_id in extra, unlike the push for stored messages below.
                 pusToUser.put("alias", user.getPhone());
                 pusToUser.put("title", "您有一条新的消息");
                 JSONObject extra = new JSONObject();
                 // message_id is the current time in milliseconds as a string, so two pushes in
                 // the same millisecond share an id.
                 extra.put("message_id", System.currentTimeMillis() + "");
                 extra.put("from_self", from_self.toString());
                 extra.put("is_silence",is_silence.toString() );
                 pusToUser.put("extra", extra);
                 pusToUser.put("user_id", user_id);
                 log.info("pusToUser---" + pusToUser);
                 pusdata.setData(pusToUser);
                 pushService.messagePush(pusdata);
             }
             return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
        } else {
            return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
        }
        //新增会员
        Query query_vip = new Query();
        query_vip.addCriteria(Criteria.where("wx_id").is(wx_id));
        query_vip.addCriteria(Criteria.where("user_id").is(user_id));
        query_vip.addCriteria(Criteria.where("u_uin").is(u_uin));
        Vip vip = mongoTemplate.findOne(query_vip, Vip.class);
        String vip_id = "";
        if(null == vip) {
            log.info("新增会员");
            Vip vip_new = new Vip();
            vip_new.setNick_name(nickname);
            vip_new.setVip_name(nickname);
            vip_new.setHead_img(head_img);
            vip_new.setUser_id(user_id);
            vip_new.setU_uin(u_uin);
            vip_new.setIs_active("Y");
            vip_new.setWx_id(wx_id);
            vip_new.setIs_group_vip(is_group_vip);
            log.info(vip_new);
            mongoTemplate.save(vip_new);
            // The saved entity's generated _id becomes the vip_id used in the Redis key, the push
            // extra and the message. A stub Vip carries it so the code below reads vip_id the same
            // way for new and existing members.
            vip = new Vip();
            vip.setVip_id(vip_new.get_id().toString());
        }
        String phone = user.getPhone();
        vip_id = vip.getVip_id();
        //push
        DataRequest pusdata = new DataRequest();
        pusToUser.put("alias", phone);
        pusToUser.put("title", "您有一条新的消息");
        JSONObject extra = new JSONObject();
        extra.put("message_id", System.currentTimeMillis() + "");
        extra.put("vip_id", vip_id);
        extra.put("from_self", from_self.toString());
        extra.put("is_silence",is_silence.toString() );

        pusToUser.put("extra", extra);
        pusToUser.put("user_id", user_id);
        log.info("pusToUser---" + pusToUser);
        pusdata.setData(pusToUser);
        // One Redis list per user, uin, day and member, for example message@u1@77@<day>@v9.
        // Readers split on "@" and take the fifth part as vip_id, so none of these parts may
        // contain "@".
        String key = "message@" + user_id + "@" + u_uin + "@" + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO) + "@" + vip_id;
        log.info("--key---" + key);
        JSONObject message = new JSONObject();

        message.put("nick_name",nickname);
        message.put("message_type",message_type);
        message.put("message_direction",message_direction);
        message.put("message_date",message_date);
        message.put("head_img",head_img);
        message.put("u_uin",u_uin);
        message.put("vip_id",vip_id);
        message.put("wx_id",wx_id);
        message.put("user_id",user_id);
        message.put("is_group_vip", is_group_vip);
        message.put("message_content",message_content);
        message.put("thumb_height",thumb_height);
        message.put("thumb_width",thumb_width);
        // Non-group messages are always marked as from a friend. For groups this is recomputed
        // below from whether the sender is a member under this user.
        message.put("is_friend", "Y");
        // In a group, the sender is the individual who posted, not the group. is_friend becomes
        // "Y", and sender_vip_id is added, only when that sender's wx_id has a Vip under the same
        // user and uin.
        if ("Y".equals(is_group_vip)) {
            message.put("sender_wx_id", data.getString("sender_wx_id"));
            message.put("sender_nick_name", data.getString("sender_nick_name"));
            message.put("sender_avatar", data.getString("sender_avatar"));
            String is_friend = "N";
            Query query_vip_by = new Query();
            query_vip_by.addCriteria(Criteria.where("u_uin").is(u_uin));
            query_vip_by.addCriteria(Criteria.where("wx_id").is(data.getString("sender_wx_id")));
            query_vip_by.addCriteria(Criteria.where("user_id").is(user_id));
            Vip groupVip = mongoTemplate.findOne(query_vip_by, Vip.class);
            if(null != groupVip) {
                message.put("sender_vip_id", groupVip.getVip_id());
                is_friend = "Y";
            }
            message.put("is_friend", is_friend);
        }
        //客服不通知后面用redis保存
        if(!from_self){
            JSONArray objects;
            if (RedisUtil.exists(key)){
                log.info("存在");
                objects = JSONArray.parseArray(RedisUtil.get(key));
            }else {
                objects = new JSONArray();
            }
            objects.add(message);
            RedisUtil.set(key, objects.toJSONString(),604800);
        }else {
            // The service user's own messages skip Redis and go straight to the summary and
            // history, since they need no unread count.
            JSONObject last_message = new JSONObject();
            last_message.put("message_content", message_content);
            last_message.put("is_group_vip", is_group_vip);
            if("Y".equals(is_group_vip)) {
                last_message.put("sender_wx_id", data.getString("sender_wx_id"));
                last_message.put("sender_nick_name", data.getString("sender_nick_name"));
                last_message.put("sender_avatar", data.getString("sender_avatar"));
            }
            last_message.put("message_date",message_date);
            last_message.put("message_type",message_type);
            last_message.put("message_direction","1");
            // 新增 查询
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("last_message",last_message);
            BasicDBObject queryMessage = new BasicDBObject();
            queryMessage.put("user_id", user_id);
            queryMessage.put("vip_id", vip_id);
            BasicDBObject update = new BasicDBObject();
            update.put("$set", basicDBObject);
            // update without multi changes at most one summary for the user_id and vip_id pair.
            // When none matched, a new summary is saved with modified_date set to the message
            // date.
            WriteResult writeResult = mongoTemplate.getCollection("vip_message").update(queryMessage, update);
            if(writeResult.getN() == 0) {
                JSONObject object = new JSONObject();
                object.put("last_message",last_message);
                object.put("nick_name",nickname);
                object.put("user_id",user_id);
                object.put("head_img",head_img);
                object.put("vip_id",vip_id);
                object.put("u_uin",u_uin);
                object.put("wx_id",wx_id);
                object.put("modified_date",message_date);
                mongoTemplate.save(object, "vip_message");
            }
            log.info("---新增-from_self-true-" + writeResult.getN());

            // The same message object is then used for the Vip upsert below, so in this branch the
            // Vip's last_message also carries direction "1".
            message.put("message_direction", "1");
            //新的消息
            mongoTemplate.save(message, "vip_message_content");

        }
        log.info("新的消息查入");
        //更新vip的
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        query_.addCriteria(Criteria.where("vip_id").is(vip_id));
        Update query_update = new Update();
        query_update.set("last_message",message);
        query_update.set("head_img",head_img);
        query_update.set("is_group_vip",is_group_vip);
        mongoTemplate.upsert(query_,query_update, Vip.class);

        // The notification push goes out only for member messages that the caller did not mark
        // silent. messagePush always runs.
        if(!is_silence && !from_self){
            DataResponse dataResponse = pushService.notificationAliPush(pusdata);
            log.info("-dataResponse>>>-" + dataResponse);
        }
        DataResponse dataResponsemessage = pushService.messagePush(pusdata);
        log.info(pusToUser +"dataResponse_message>>>" + dataResponsemessage);
        return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
    }

    /**
     * Marks every buffered conversation of a service user as read by flushing it into MongoDB. It
     * gathers the Redis lists for the last seven days, grouped by the vip_id taken from each key,
     * then calls update__message_read once for each buffered message, with the vip_id stored in
     * that message. Failures inside each call are printed and do not stop the loop.
     */
    @Override
    public DataResponse readAllMessage(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if(null == user_) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String u_uin = user_.getUin();
        //获取redis key
        Map<String,JSONArray> mapList_vip_redis = new HashedMap();
        //先遍历这七天的key
        for(int i = 6; i >= 0; i--) {

            String date = "";
            try {
                date = TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            } catch (Exception e) {
                continue;
            }
            String key_day = "message@" + user_id + "@" + u_uin + "@" + date;
            // Each returned key is read and parsed on its own, so one key can fail without
            // affecting the others.
            Set<String> mapList = RedisUtil.getcontains(key_day);
            if (mapList.size() > 0) {
                for (String str : mapList) {
                    // For message@u1@77@<day>@v9, the split gives five parts and index 4 is v9.
                    String vip_id_ = str.split("@")[4];
                    if (mapList_vip_redis.containsKey(vip_id_)) {
                        JSONArray message = mapList_vip_redis.get(vip_id_);
                        try {
                            // A key that fails to parse is ignored, and the entry keeps the
                            // messages gathered so far.
                            message.addAll(JSONArray.parseArray(RedisUtil.get(str)));
                        } catch (Exception e) {
                        }
                        mapList_vip_redis.put(vip_id_, message);
                    } else {
                        try {
                            JSONArray message = JSONArray.parseArray(RedisUtil.get(str));
                            mapList_vip_redis.put(vip_id_, message);
                        } catch (Exception e) {
                        }
                    }

                }
            }
        }
        for (String key : mapList_vip_redis.keySet()) {
            JSONArray openIdMessage = mapList_vip_redis.get(key);
            for(int i = 0; i < openIdMessage.size(); i++){
                JSONObject message = openIdMessage.getJSONObject(i);
                String vip_id = message.getString("vip_id");
                DataRequest dataRequest_message = new DataRequest();
                JSONObject object = new JSONObject();
                object.put("vip_id", vip_id);
                object.put("user_id", user_id);
                dataRequest_message.setData(object);
                try {
                    this.update__message_read(dataRequest_message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject object = new JSONObject();
        object.put("message", "已读成功");
        return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS).setData(object);
    }

    @Override
    public DataResponse readAllMessageV2(DataRequest dataRequest) {
        return null;
    }

    /**
     * Reports flag "Y" when any of the last seven day prefixes still has Redis keys for this user
     * and uin, and "N" otherwise. update__message_read deletes keys once it has flushed them, so
     * "Y" means something is still buffered. The loop stops at the first day that has keys.
     */
    @Override
    public DataResponse isMessageRead(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        //根据user_id查询客服
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if(null == user_) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        boolean flag = false;
        String u_uin = user_.getUin();
        for(int i = 6; i >= 0; i--) {
            String date = "";
            try {
                date = TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            } catch (Exception e) {
               continue;
            }
            String key_day = "message@" + user_id +  "@" + u_uin +"@" + date  ;
            Set<String> mapList = RedisUtil.getcontains(key_day);
            if(mapList.size() > 0) {
                flag = true;
                break;
            }
        }
        JSONObject jsonObject = new JSONObject();
        if(flag){
            jsonObject.put("flag","Y");
            return new DataResponse().setStatus(Status.SUCCESS).setMsg("查询成功").setData(jsonObject);
        }else{
            jsonObject.put("flag","N");
            return new DataResponse().setStatus(Status.SUCCESS).setMsg("查询成功").setData(jsonObject);
        }
    }

    @Override
    public DataResponse isMessageReadV2(DataRequest dataRequest) {
        return null;
    }

    @Override
    public DataResponse miniChatToUser(DataRequest dataRequest) {
        return null;
    }

    /**
     * Builds the service user's conversation list. Every vip_message summary for the user and uin
     * yields one entry. When Redis has buffered messages for that vip, the entry uses the newest
     * buffered message and counts them; otherwise it uses the summary's last_message with count
     * "0". Buffered vips with no summary are added after that. The list is sorted by message_date,
     * newest first, and paged in memory.
     */
    @Override
    public DataResponse chatList(DataRequest dataRequest) {
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message");
        DBObject dbObject = null;
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        //根据user_id查询客服
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if(null == user_) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String u_uin = user_.getUin();
        // getIntValue gives 0 when a field is missing, so page_num is zero-based and a missing
        // page_size produces an empty page.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        JSONObject user = new JSONObject();
        List<Map<String,Object>> list_content = new ArrayList<>();
        List<Map<String,Object>> mapList_result = new ArrayList<Map<String,Object>>();
        //用户信息
        JSONArray mapList_vip = new JSONArray();
        // Summaries must match both user_id and u_uin. A summary stored under an older uin for the
        // same user is not listed.
        BasicDBList values = new BasicDBList();
        values.add(new BasicDBObject("user_id", user_id));
        values.add(new BasicDBObject("u_uin", u_uin));
        BasicDBObject query1 = new BasicDBObject();
        query1.put("$and",values);
        //获取redis中7天的key
        //最多只查询7天的 按照分页查询
        Map<String,JSONArray> mapList_vip_redis = new HashedMap();
        for(int i = 6; i >= 0; i--) {
            String date = "";
            try {
                date = TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            } catch (Exception e) {
                continue;
            }
            String key_day = "message@" + user_id +  "@" + u_uin +"@" + date ;
            Set<String> mapList = RedisUtil.getcontains(key_day);
            //从key中截取vip_id
            if(mapList.size() > 0) {
                for(String str:mapList){
                    String vip_id_ = str.split("@")[4];
                    if(mapList_vip_redis.containsKey(vip_id_)){
                        JSONArray message = mapList_vip_redis.get(vip_id_);
                        try {
                            message.addAll(JSONArray.parseArray(RedisUtil.get(str)));
                        }catch (Exception e){
                        }

                        mapList_vip_redis.put(vip_id_, message);
                    }else {
                        try {
                            JSONArray message = JSONArray.parseArray(RedisUtil.get(str));
                            if (null != message) {
                                mapList_vip_redis.put(vip_id_, message);
                            }
                        }catch (Exception e){
                        }
                    }

                }
            }
        }
        // Every matching summary is loaded before paging, and _id is replaced by its string form
        // under "id".
        DBCursor dbCur = dbCollection.find(query1);
        //从mongo中获取数据
        while (dbCur.hasNext()) {
            dbObject = dbCur.next();
            Map<String, Object> map = dbObject.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            list_content.add(map);
        }
        // 获取当前用户所有vip列表 按照时间查入排序等 获取最近的七天的数据 没有数据的话要获取  如果mongo中有vip
        if(list_content.size() > 0 ) {
            //vip_id 获取当前用户对应vip
            for (int i = 0; i < list_content.size(); i++) {
                // String.valueOf turns a missing vip_id into "null", which then matches no Redis
                // entry.
                String vip_id = String.valueOf(list_content.get(i).get("vip_id"));

                // Buffered messages take priority over the stored summary. Group entries get the
                // sender's nick name as a prefix, as in "Ann: hi". A "null" nick_name becomes "",
                // and a missing is_group_vip becomes "N".
                if(mapList_vip_redis.containsKey(vip_id)){
                    Map<String,Object> result_item = new HashedMap();
                     //redis中取最后一条数据 然后存储进去
                    JSONArray openIdMessage = mapList_vip_redis.get(vip_id);
                    String is_group_vip = String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("is_group_vip"));
                    if("Y".equals(is_group_vip)) {
                        String sender_nick_name = String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("sender_nick_name"));
                        result_item.put("message_content", sender_nick_name + ": " + openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_content"));
                    } else {
                        result_item.put("message_content", openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_content"));
                    }
                    result_item.put("nick_name","null".equals(String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("nick_name"))) ? "" : String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("nick_name")));
                    result_item.put("head_img",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("head_img"));
                    result_item.put("vip_id",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("vip_id"));
                    result_item.put("wx_id",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("wx_id"));
                    result_item.put("message_type",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_type"));
                    result_item.put("message_date",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_date"));
                    result_item.put("is_group_vip", "null".equals(is_group_vip) ? "N" : is_group_vip);
                    result_item.put("count",openIdMessage.size() + "");
                    // Removing the vip here leaves only buffered vips without any summary for the
                    // loop after the summary pass.
                    mapList_vip_redis.remove(vip_id);
                    mapList_result.add(result_item);
                }else if(!mapList_vip_redis.containsKey(vip_id)){
                    //如果不存在该用户 则直接生成下发
                    Map<String,Object> result_item = new HashedMap();
                    // Reaching this branch means the map has no entry for vip_id, so this lookup
                    // returns null and count is always "0".
                    JSONArray openIdMessage = mapList_vip_redis.get(vip_id);

                    if(null != openIdMessage) {
                        result_item.put("count",openIdMessage.size() + "");
                    }else{
                        result_item.put("count","0");
                    }

                    result_item.put("nick_name","null".equals(String.valueOf(list_content.get(i).get("nick_name"))) ? "" : String.valueOf(list_content.get(i).get("nick_name")));
                    result_item.put("head_img",String.valueOf(list_content.get(i).get("head_img")));
                    result_item.put("wx_id",String.valueOf(list_content.get(i).get("wx_id")));
                    // Each summary is expected to carry a last_message subdocument, which supplies
                    // the date, type, content and group flag for the entry.
                    result_item.put("message_date",String.valueOf(((Map)list_content.get(i).get("last_message")).get("message_date")));
                    String is_group_vip = String.valueOf(((Map)list_content.get(i).get("last_message")).get("is_group_vip"));
                    result_item.put("is_group_vip","null".equals(String.valueOf(is_group_vip)) ? "N" : is_group_vip);
                    if("Y".equals(is_group_vip)) {
                        String sender_nick_name = String.valueOf(((Map)list_content.get(i).get("last_message")).get("sender_nick_name"));
                        result_item.put("message_content",sender_nick_name + ": " + String.valueOf(((Map)list_content.get(i).get("last_message")).get("message_content")));
                    } else {
                        result_item.put("message_content",String.valueOf(((Map)list_content.get(i).get("last_message")).get("message_content")));
                    }
                    result_item.put("vip_id", "null".equals(String.valueOf(list_content.get(i).get("vip_id"))) ? "" : String.valueOf(list_content.get(i).get("vip_id")));
                    result_item.put("message_type",String.valueOf(((Map)list_content.get(i).get("last_message")).get("message_type")));
                    mapList_result.add(result_item);
                }
            }
            //mapList_vip_redis  处理剩余mongo数据库中没有的key
            for (String key : mapList_vip_redis.keySet()) {
                // Buffered vips that have no summary document get entries built only from their
                // newest Redis message, with nick_name passed through checkString.
                Map<String,Object> result_item = new HashedMap();
                JSONArray openIdMessage = mapList_vip_redis.get(key);
                result_item.put("nick_name",kr.soltadex.common.util.StringUtils.checkString("null".equals(String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("nick_name"))) ? "" : String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("nick_name"))));
                result_item.put("head_img",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("head_img"));
                result_item.put("wx_id",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("wx_id"));
                result_item.put("vip_id",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("vip_id"));
                result_item.put("message_type",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_type"));
                result_item.put("message_date",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_date"));
                String is_group_vip = String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("is_group_vip"));
                result_item.put("is_group_vip", "null".equals(is_group_vip) ? "N" : is_group_vip);
                if("Y".equals(is_group_vip)) {
                    String sender_nick_name = String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("sender_nick_name"));
                    result_item.put("message_content",sender_nick_name + ": " + openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_content"));
                } else {
                    result_item.put("message_content",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_content"));
                }
                result_item.put("count",openIdMessage.size() + "");
                mapList_result.add(result_item);
            }
        }else {
            //直接全部redis查询出来
            for (String key : mapList_vip_redis.keySet()) {
                // With no summaries at all, the list is built entirely from the Redis buffers, in
                // the same shape as the loop above.
                Map<String,Object> result_item = new HashedMap();
                JSONArray openIdMessage = mapList_vip_redis.get(key);
                result_item.put("nick_name",kr.soltadex.common.util.StringUtils.checkString("null".equals(String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("nick_name"))) ? "" : String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("nick_name"))));
                String is_group_vip = String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("is_group_vip"));
                result_item.put("is_group_vip", "null".equals(is_group_vip) ? "N" : is_group_vip);
                if("Y".equals(is_group_vip)) {
                    String sender_nick_name = String.valueOf(openIdMessage.getJSONObject(openIdMessage.size() - 1).get("sender_nick_name"));
                    result_item.put("message_content",sender_nick_name + ": " + openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_content"));
                } else {
                    result_item.put("message_content",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_content"));
                }
                result_item.put("head_img",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("head_img"));
                result_item.put("wx_id",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("wx_id"));
                result_item.put("message_date",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_date"));
                result_item.put("vip_id",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("vip_id"));
                result_item.put("message_type",openIdMessage.getJSONObject(openIdMessage.size() - 1).get("message_type"));
                result_item.put("count",openIdMessage.size() + "");
                mapList_result.add(result_item);
            }
        }
        // The JSON round trip turns the list of maps into a JSONArray for the sort helper, which
        // orders by the message_date field in descending order.
        JSONArray jsonArray =  JSONArray.parseArray(JSON.toJSONString(mapList_result));
        JSONArray jsonArraymessage  = JSONArraySortUtil.sortDesc(jsonArray,"message_date");
        //分页
        int endIndex = (page_num + 1) * page_size;
        if (endIndex > jsonArraymessage.size()){
            endIndex = jsonArraymessage.size();
        }
        for (int i = page_num * page_size;i < endIndex;i++){
            JSONObject map = jsonArraymessage.getJSONObject(i);
            String wx_id = map.getString("wx_id");
            //获取备注
            String remark_name = RedisUtil.get(user_id + "-" + u_uin + "-" + wx_id);
            map.put("remark_name", kr.soltadex.common.util.StringUtils.checkString(remark_name));
            mapList_vip.add(map);
        }
        user.put("user",mapList_vip);
        return new DataResponse().setData(user).setCode("0").setStatus(Status.SUCCESS);
    }

    @Override
    public DataResponse chatListV2(DataRequest dataRequest) {
        return null;
    }


    /**
     * Returns one page of a member's stored history. It first flushes that member's Redis buffer
     * into vip_message_content, so unread messages appear in the result and the buffer is cleared.
     * A failed flush is only printed, and the page is still read.
     */
    @Override
    public DataResponse chatMessage(DataRequest dataRequest) {
        //更新消息
        try {
            this.update__message_read(dataRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        int page_size = data.getIntValue("page_size");
        int page_num = data.getIntValue("page_num");
        BasicDBObject sort_obj = new BasicDBObject("message_date", -1);
        DBObject dbObject = null;
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message_content");
        BasicDBList values = new BasicDBList();
        values.add(new BasicDBObject("user_id", user_id));
        values.add(new BasicDBObject("vip_id", vip_id));
        BasicDBObject query = new BasicDBObject();
        query.put("$and", values);
        // The cursor sends sort, skip and limit together, so results are sorted newest first by
        // message_date before the page_num * page_size documents are skipped. A page_size of 0
        // means no limit, so every remaining message is returned.
        DBCursor dbCur = dbCollection.find(query).skip(page_num * page_size).limit(page_size).sort(sort_obj);
        log.info(dbCur.size());
        JSONObject jsonObject = new JSONObject();
        JSONArray messageList = new JSONArray();
        while (dbCur.hasNext()) {
            dbObject = dbCur.next();
            Map<String, String> map = dbObject.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            messageList.add(map);
        }
        jsonObject.put("message", messageList);

        return  new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    @Override
    public DataResponse chatMessageV2(DataRequest dataRequest) {
        return null;
    }

    /**
     * Deletes one history message, and only when its _id, user_id and vip_id all match. The
     * response is success only when a document was removed.
     */
    @Override
    public DataResponse removeChatMessage(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String message_id = data.getString("message_id");
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message_content");
        BasicDBObject query = new BasicDBObject();
        // new ObjectId throws IllegalArgumentException for a string that is not a valid ObjectId.
        // That exception is not caught here.
        query.put("_id", new ObjectId(message_id));
        query.put("user_id", user_id);
        query.put("vip_id", vip_id);
        WriteResult writeResult = dbCollection.remove(query);
        if (writeResult.getN() > 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","删除成功");
            return  new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message","删除失败");
            return  new DataResponse().setStatus(Status.FAILED).setData(jsonObject).setCode("-1");
        }

    }

    /**
     * Searches a service user's history for text and pages over members, not messages. The
     * aggregation groups matching messages by vip_id and skips and limits those groups. Each group
     * then loads its matching messages and adds the member's nick name and remark. Groups whose
     * Vip cannot be found for this user are dropped, so a page can hold fewer than page_size
     * members.
     */
    @Override
    public DataResponse searchMessageContent(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user = mongoTemplate.findOne(query_, User.class);
        if(null == user) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String u_uin = user.getUin();
        DBCollection collection = mongoTemplate.getCollection("vip_message_content");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        basicDBList1.add(new BasicDBObject("u_uin", u_uin));
        // Pattern.quote wraps the search text in \Q…\E, so regex symbols in it match literally,
        // and option i makes the match case-insensitive. For example, "a.b" matches only the text
        // a.b, not "axb".
        basicDBList1.add(new BasicDBObject(
                "message_content",
                new BasicDBObject("$regex", Pattern.quote(data.getString("message_content"))).append("$options", "i")));
        basicDB.put("$and", basicDBList1);
        BasicDBObject match_user = new BasicDBObject("$match", basicDB);
        // Only the grouping key is produced, so each result document holds just _id set to a
        // vip_id.
        DBObject groupField = new BasicDBObject("_id", "$vip_id");
        DBObject group_user = new BasicDBObject("$group", groupField);
        // Skip and limit are applied after grouping, so page_num * page_size counts members.
        BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
        BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
        AggregationOutput output_user = collection.aggregate(match_user,  group_user, basicSkip, basicLimit);
        DBObject dbObject = null;
        JSONArray jsonArray = new JSONArray();
        for (Iterator<DBObject> iter = output_user.results().iterator(); iter.hasNext(); ) {
            dbObject = iter.next();
            BasicDBObject basicDBObject1 = (BasicDBObject)dbObject;
            String vip_id = basicDBObject1.getString("_id");
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("vip_id", vip_id);
            // This second query filters only by vip_id and the same pattern, and returns every
            // match for that member without paging.
            basicDBObject.put("message_content", new BasicDBObject("$regex", Pattern.quote(data.getString("message_content"))).append("$options", "i"));
            DBCursor dbCur = collection.find(basicDBObject);
            log.info(dbCur.size());
            JSONObject jsonObject = new JSONObject();
            JSONArray messageList = new JSONArray();
            while (dbCur.hasNext()) {
                dbObject = dbCur.next();
                Map<String, String> map = dbObject.toMap();
                Object id = map.get("_id");
                map.put("id", id.toString());
                map.remove("_id");
                messageList.add(map);
            }
            jsonObject.put("message", messageList);
            jsonObject.put("vip_id", vip_id);
            Criteria criteria = new Criteria();
            criteria.and("user_id").is(user_id);
            criteria.and("vip_id").is(vip_id);
            Query query1 = new Query(criteria);
            //获取vip信息
            Vip vip = mongoTemplate.findOne(query1, Vip.class);
            if(null == vip) {
                continue;
            }
            jsonObject.put("nick_name", vip.getNick_name());
            jsonObject.put("remark_name", kr.soltadex.common.util.StringUtils.checkString(vip.getRemark_name()));
            jsonArray.add(jsonObject);
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", jsonArray);
        return  dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * Lists products recommended to a member, grouped by recommend_time. The aggregation produces
     * one group per distinct recommend_time, sorted in descending order and paged. Each group then
     * loads its ProductMessage records and resolves each product_id to a Product. Any exception,
     * such as a product_id that is not a valid ObjectId, turns the whole response into a failure.
     */
    @Override
    public DataResponse chatProductList(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_message_product");
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        JSONObject jsonObject = new JSONObject();
        try {
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", user_id);
            basicDBObject.put("vip_id",vip_id);
            log.info("--$match---" + basicDBObject);
            BasicDBObject match_user = new BasicDBObject("$match", basicDBObject);
            // message_product_insert stores a month string as recommend_time, so each group is one
            // month of recommendations. Sorting _id in descending order puts the latest month
            // first, as long as the month strings sort in date order.
            DBObject groupField = new BasicDBObject("_id", "$recommend_time");
            DBObject group_user = new BasicDBObject("$group", groupField);
            BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
            BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
            BasicDBObject sort = new BasicDBObject();
            sort.put("_id", -1);
            BasicDBObject agg_sort = new BasicDBObject("$sort", sort);
            AggregationOutput output_user = collection.aggregate(match_user, group_user, agg_sort, basicSkip, basicLimit);
            DBObject dbObject = null;
            JSONArray jsonArray = new JSONArray();
            for (Iterator<DBObject> iter = output_user.results().iterator(); iter.hasNext(); ) {
                dbObject = iter.next();
                BasicDBObject basicDBObject1 = (BasicDBObject)dbObject;
                //date值
                String recommend_time = basicDBObject1.getString("_id");
                Criteria criteria = new Criteria();
                criteria.and("user_id").is(user_id);
                criteria.and("vip_id").is(vip_id);
                criteria.and("recommend_time").is(recommend_time);
                Query query = new Query(criteria);
                List<ProductMessage> productMessageList = mongoTemplate.find(query,ProductMessage.class);
                List<Product> product_list = new ArrayList<Product>();
                for(ProductMessage productMessage:productMessageList){
                    Criteria criteria_product = new Criteria();
                    log.info("-getProduct_id---" + productMessage.getProduct_id());
                    // Records without a product_id, and ids with no Product document, are left out
                    // of the month's list without error.
                    if(null != productMessage.getProduct_id()) {
                        criteria_product.and("_id").is(new ObjectId(productMessage.getProduct_id()));
                        Query query_p = new Query(criteria_product);
                        log.info("--criteria_product-----" + query_p);
                        Product product = mongoTemplate.findOne(query_p,Product.class);
                        if(null != product){
                            product_list.add(product);
                        }
                    }
                }
                JSONObject vipInfo = new JSONObject();
                vipInfo.put("recommend_time", recommend_time);
                vipInfo.put("product_list", product_list);
                jsonArray.add(vipInfo);
            }
            jsonObject.put("message", jsonArray);
        }catch (Exception e){
            e.printStackTrace();
            return new DataResponse().setMsg("查询失败").setCode("-1").setStatus(Status.FAILED);
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Removes every recommendation record for the given user, member and product. Code 0 is
     * returned whether or not anything matched; the message text tells the two cases apart, and
     * only an exception gives code -1.
     */
    @Override
    public DataResponse removeChatProduct(DataRequest dataRequest) {
        DBCollection collection = mongoTemplate.getCollection("def_message_product");
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String product_id = data.getString("product_id");
        JSONObject jsonObject = new JSONObject();
        try {
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("user_id", user_id);
            basicDBObject.put("vip_id", vip_id);
            basicDBObject.put("product_id", product_id);
            WriteResult writeResult = collection.remove(basicDBObject);
            if (writeResult.getN() > 0) {
                jsonObject.put("message", "删除成功");
            } else {
                jsonObject.put("message", "删除失败");
            }
        } catch (Exception e){
            e.printStackTrace();
            jsonObject.put("message", "删除失败");
            return new DataResponse().setData(jsonObject).setCode("-1").setStatus(Status.FAILED);
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Removes a member's conversation summary for the user_id, wx_id and vip_id triple and always
     * reports success. Redis keys returned by getcontains for the vip_id are removed only when no
     * summary was deleted.
     */
    @Override
    public DataResponse removeChatListItem(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String wx_id = data.getString("wx_id");
        DBCollection collection = mongoTemplate.getCollection("vip_message");
        BasicDBObject basicDBObject = new BasicDBObject();
        basicDBObject.put("user_id", user_id);
        basicDBObject.put("wx_id", wx_id);
        basicDBObject.put("vip_id", vip_id);
        log.info("mongoTemplate" + basicDBObject + collection.find(basicDBObject).size());
        WriteResult writeResult = collection.remove(basicDBObject);
        if (writeResult.getN() == 0) {
            Set<String> keys = RedisUtil.getcontains(vip_id);
            log.info("-删除redis-key---" + keys);
            if(keys.size() > 0 ){
                for(String str:keys){
                    log.info("--key---" + str);
                    RedisUtil.remove(str);
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", "删除成功");
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Records one product recommendation. recommend_time holds the month string that
     * chatProductList groups by, and the created and modified dates hold the day string. The user
     * is stored as creator and modifier.
     */
    public void message_product_insert(String product_id,String user_id,String vip_id) throws Exception {
        String monthTime = TimeUtils.getCurrentTimeInString(TimeUtils.MONTH_FORMAT);
        String currentTime = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO);
        ProductMessage productMessage = new ProductMessage();
        productMessage.setIs_active("Y");
        productMessage.setProduct_id(product_id);
        productMessage.setRecommend_time(monthTime);
        productMessage.setUser_id(user_id);
        productMessage.setVip_id(vip_id);
        productMessage.setCreator_id(user_id);
        productMessage.setModifier_id(user_id);
        productMessage.setCreated_date(currentTime);
        productMessage.setModified_date(currentTime);
        mongoTemplate.save(productMessage);
    }

    /* 更新惟信consumer消息
     * */
    public synchronized int update__message_read(DataRequest db) throws Exception {
        // Moves one member's buffered Redis messages into MongoDB. The lists from the last seven
        // days are concatenated oldest day first. Each message is saved as its own
        // vip_message_content document, the newest becomes last_message in vip_message and def_vip
        // through insert_message_to_mongo, and the day keys are then removed. synchronized
        // serializes calls on the shared bean instance, so two flushes never interleave within it.
        String vip_id = db.getData().getString("vip_id");
        log.info("---------开始更新消息-----------" + vip_id);
        String user_id = db.getData().getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        // There is no null check here, so the service user must exist. Both callers in this class
        // catch and print whatever is thrown.
        String u_uin = user_.getUin();
        //从redis中获取key  存入到mongo中 更新完成之后

        JSONArray message = new JSONArray();
        // Here a date that cannot be computed throws out of the method instead of being skipped,
        // unlike the seven-day loops in the public methods.
        for(int i = 6; i >= 0; i-- ) {
            String date =TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            String key = "message@" + user_id + "@" + u_uin + "@" + date + "@" + vip_id ;
            try {
                // Each day's list is parsed on its own. A missing key or a parse failure only
                // leaves that day out.
                JSONArray param = JSONArray.parseArray(RedisUtil.get(key));
                if(null != param && param.size() > 0){
                    message.addAll(param);
                }
            } catch (Exception e) {
            }
        }
        log.info("------redis-结果-----" + message.size());
        if (message.size() > 0) {
            // The arrays are appended oldest day first and each list in arrival order, so the last
            // element is the newest message.
            JSONObject last_message = message.getJSONObject(message.size() - 1);
            for(int i = 0; i < message.size(); i++) {
                JSONObject messageContent = message.getJSONObject(i);
                String message_type = messageContent.getString("message_type");
                String message_content = messageContent.getString("message_content");
                String message_direction = messageContent.getString("message_direction");
                String message_date = messageContent.getString("message_date");
                String wx_id = messageContent.getString("wx_id");
                String is_group_vip = null == messageContent.getString("is_group_vip") ? "N" : messageContent.getString("is_group_vip");
                String sender_nick_name =  messageContent.getString("sender_nick_name");
                String sender_wx_id =  messageContent.getString("sender_wx_id");
                String sender_avatar =  messageContent.getString("sender_avatar");
                String is_friend =  messageContent.getString("is_friend");
                String sender_vip_id =  messageContent.getString("sender_vip_id");
                //单条插入
                Map<String,Object> map = new HashMap<>();
                map.put("user_id", user_id);
                map.put("message_direction", message_direction);
                // vip_id comes from the request, not from the buffered message, so every document
                // written here belongs to the requested member.
                map.put("vip_id", vip_id);
                map.put("wx_id", wx_id);
                map.put("u_uin", u_uin);
                map.put("is_group_vip", is_group_vip);
                map.put("message_type", message_type);
                map.put("message_content", message_content);
                map.put("message_date", message_date);
                map.put("is_friend", is_friend);
                // Sender fields are stored only for group messages, and sender_vip_id only when
                // the sender was a known member when the message arrived.
                if ("Y".equals(is_group_vip)){
                    map.put("sender_nick_name", sender_nick_name);
                    map.put("sender_wx_id", sender_wx_id);
                    map.put("sender_avatar", sender_avatar);
                    if ("Y".equals(is_friend)){
                        map.put("sender_vip_id", sender_vip_id);
                    }
                }
                //新的消息
                mongoTemplate.save(map, "vip_message_content");
            }
            // 新增 查询
            String nickname = last_message.getString("nick_name");
            String message_type = last_message.getString("message_type");
            String message_content = last_message.getString("message_content");
            String message_direction = last_message.getString("message_direction");
            String message_date = last_message.getString("message_date");
            String head_img = last_message.getString("head_img");
            String wx_id = last_message.getString("wx_id");
            // String.valueOf turns a null into the text "null", which maps to "N". Any other
            // value, including an empty string, is kept.
            String is_group_vip = "null".equals(String.valueOf(last_message.getString("is_group_vip"))) ? "N" :  String.valueOf(last_message.getString("is_group_vip"));
            String sender_nick_name =  last_message.getString("sender_nick_name");
            String sender_wx_id =  last_message.getString("sender_wx_id");
            String sender_avatar =  last_message.getString("sender_avatar");

            // Summaries are matched on user_id, vip_id and u_uin, so a summary stored under a
            // different uin is not updated and a new one is created.
            BasicDBObject map = new BasicDBObject();
            map.put("user_id", user_id);
            map.put("vip_id", vip_id);
            map.put("u_uin", u_uin);
            BasicDBObject new_map = new BasicDBObject();
            //last_message 取出来更新
            JSONObject last_message_content = new JSONObject();
            last_message_content.put("message_type",message_type);
            last_message_content.put("message_content",message_content);
            last_message_content.put("message_direction",message_direction);
            last_message_content.put("message_date",message_date);
            last_message_content.put("is_group_vip",is_group_vip);
            if("Y".equals(is_group_vip)) {
                last_message_content.put("sender_nick_name",sender_nick_name);
                last_message_content.put("sender_wx_id",sender_wx_id);
                last_message_content.put("sender_avatar",sender_avatar);
            }
            new_map.put("nick_name", nickname);
            new_map.put("user_id", user_id);
            new_map.put("head_img", head_img);
            new_map.put("vip_id", vip_id);
            new_map.put("u_uin", u_uin);
            new_map.put("wx_id", wx_id);
            new_map.put("modified_date", message_date);
            new_map.put("last_message", last_message_content);
            //新增消息到mongo
            this.insert_message_to_mongo(new_map,map, "vip_message");
        }

        //更新完成之后删除redis
        String key = "message@" + user_id + "@" + u_uin + "@*" + "@" + vip_id;
        Set<String> keys = RedisUtil.getcontains(key);
        log.info("-删除redis-key---" + keys);
        if(keys.size() > 0 ){
            for(String str:keys){
                log.info("--key---" + str);
                RedisUtil.remove(str);
            }
        }

        // Always returns 1; failures surface only as exceptions.
        return 1;
    }

    /**
     * Applies $set with new_map to every matching document in the named collection. When none
     * matched, new_map is saved as a new document in vip_message, whatever collection was named.
     * It then sets last_message on matching def_vip documents, inserting one when none matched. It
     * returns the number of updated summaries, so 0 means a new summary was inserted.
     */
    public int insert_message_to_mongo(BasicDBObject new_map,BasicDBObject query_map_param,String collection){
        DBCollection dbCollection = mongoTemplate.getCollection(collection);
        BasicDBObject update = new BasicDBObject();
        update.put("$set", new_map);
        // updateMulti changes every summary that matches, so duplicate summaries for one member
        // all receive the same values.
        WriteResult writeResult = dbCollection.updateMulti(query_map_param, update);
        int flag = writeResult.getN();
        if(flag == 0){
            mongoTemplate.save(new_map, "vip_message");
        }
        log.info("更新"+flag);
        //更新def_vip
        DBCollection dbColl = mongoTemplate.getCollection("def_vip");
        // Callers must store last_message as a JSONObject, or this cast throws ClassCastException.
        JSONObject last_message =  (JSONObject)new_map.get("last_message");
        BasicDBObject vip = new BasicDBObject();
        vip.put("last_message", last_message);
        BasicDBObject update_vip = new BasicDBObject();
        update_vip.put("$set", vip);
        WriteResult writeResult_vip = dbColl.updateMulti(query_map_param, update_vip);
        // The fallback def_vip document needs user_id, vip_id and u_uin in the query map; a
        // missing one makes toString throw. wx_id is taken from new_map instead.
        if( writeResult_vip.getN() == 0){
            vip.put("user_id", query_map_param.get("user_id").toString());
            vip.put("vip_id", query_map_param.get("vip_id").toString());
            vip.put("wx_id", new_map.getString("wx_id"));
            vip.put("u_uin", query_map_param.get("u_uin").toString());
            vip.put("last_message", last_message);
            mongoTemplate.save(vip, "def_vip");
        }

        return flag;
    }
}
