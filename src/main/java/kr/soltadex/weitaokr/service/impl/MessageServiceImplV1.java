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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kr.soltadex.business.common.agent.MessageAgent;
import kr.soltadex.business.common.agent.WechatAgent;
import kr.soltadex.business.entity.Corp;
import kr.soltadex.business.entity.User;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.data.Product;
import kr.soltadex.business.entity.data.ProductMessage;
import kr.soltadex.business.entity.message.VipMessageContent;
import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.RedisUtil;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;
import kr.soltadex.weitaokr.network.NetWorkCommon;
import kr.soltadex.weitaokr.service.MessageService;
import kr.soltadex.weitaokr.service.PushService;
import kr.soltadex.weitaokr.service.WxService;
import kr.soltadex.weitaokr.service.common.UserPortUtils;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.stereotype.Service;

/**
 * 描述: 消息回复服务
 */

@Service
public class MessageServiceImplV1 implements MessageService {

    private static final Logger log = LogManager.getLogger(MessageServiceImplV1.class);

    /**
     * Used both for typed entity queries and for raw DBCollection calls on vip_message,
     * vip_message_content, def_vip and def_message_product.
     */
    @Autowired
    MongoTemplate mongoTemplate;
    /**
     * Sends in-app message pushes (messageAliPush) and visible notifications
     * (notificationAliPush), addressed by the phone number placed under alias.
     */
    @Autowired
    PushService pushService;
    /**
     * Source of the RedisTemplate whose sorted sets hold inbound messages not yet moved to
     * MongoDB, one key per staff account, uin, day and contact.
     */
    @Autowired
    RedisClient redisClient;
    /**
     * Used only by chatList, to check the account's connection state before listing.
     */
    @Autowired
    WxService wxService;
    @Autowired
    MessageAgent messageAgent;
    /**
     * REST client that chatToVipV2 uses for the customer-service send.
     */
    @Autowired
    WechatAgent wechatAgent;
    /**
     * Turns stored object paths into signed URLs before they are sent as images.
     */
    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * Exact gateway error text that chatToVip swaps for a localized "not bound" message; any other
     * error text is passed back unchanged.
     */
    public static final String NotOnline = "User is not online";


    /**
     * 发送消息给好友
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatToVip(DataRequest dataRequest) {
        // vip_id picks the recipient and user_id the staff account that sends; type defaults to
        // "1" further down when blank.
        JSONObject data = dataRequest.getData();
        String message_type = data.getString("message_type");
        String message_flag = data.getString("message_flag");
        String message_content = data.getString("message_content");
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String type = data.getString("type");
        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        // The recipient must exist: its wx_id becomes the gateway target and its head_img is the
        // avatar stored with the sent message.
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        if (null == vip) {
            return new DataResponse().setMsg("会员不存在").setStatus(Status.FAILED);
        }
        String wx_id = vip.getWx_id();
        //自己头像
        String sender_vip_avatar = vip.getHead_img();
        String is_group_vip = vip.getIs_group_vip();
        // A missing group flag is treated as a private chat, so later checks only need to compare
        // against "Y".
        if (StringUtils.isBlank(is_group_vip)) {
            is_group_vip = "N";
        }
        String nick_name = vip.getNick_name();
        // Payload for the gateway call; image_data is copied from the request as it is.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);
        jsonObject.put("wx_id", wx_id);
        jsonObject.put("msg_type", message_type);
        jsonObject.put("msg_content", message_content);
        jsonObject.put("image_data", data.getString("image_data"));
        JSONObject object = new JSONObject();
        object.put("message", "发送成功");
        // type is stored with the message but is not part of the gateway payload.
        if (StringUtils.isBlank(type)) {
            type = "1";
        }
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        // The sending staff account supplies the uin and wx_id that tag stored records, and the
        // port that routes the gateway call.
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String u_uin = user_.getUin();
        String sender_wx_id = user_.getWx_id();
        // The value from UserPortUtils.getUserPort decides which gateway instance receives
        // /message/sendToFriend.
        String port = UserPortUtils.getUserPort(user_.getPort());

        //作为群会员发送的
        String sender_user_avatar = kr.soltadex.common.util.StringUtils.checkString(user_.getHead_img());
        String sender_nick_name = kr.soltadex.common.util.StringUtils.checkString(user_.getNick_name());
        String sender_vip_id = "";

        //作为群会员发送的
        Query query_wx = new Query();
        // Looks for a contact record that is the staff account itself (same wx_id, uin and owner);
        // when one exists, its vip_id is stored as the sender of group messages so clients can
        // link the sender to a contact.
        query_wx.addCriteria(Criteria.where("wx_id").is(sender_wx_id));
        query_wx.addCriteria(Criteria.where("u_uin").is(u_uin));
        query_wx.addCriteria(Criteria.where("user_id").is(user_id));
        Vip vip_by = mongoTemplate.findOne(query_wx, Vip.class);
        if (null != vip_by) {
            log.info("---vip_id-----" + vip_by.getVip_id());
            //使用自己的昵称
            sender_nick_name = user_.getNick_name();
            sender_vip_id = vip_by.getVip_id();
        }

        try {
            // Nothing is written to MongoDB until the gateway answers with code "0"; a reply
            // without a code, or with any other code, returns FAILED and leaves the history
            // unchanged.
            String result = NetWorkCommon.commonwx(jsonObject, "/message/sendToFriend", port);
            // If the reply is null, parseObject yields null and containsKey throws; the catch
            // below then returns the generic failure.
            JSONObject result_back = JSON.parseObject(result);
            log.info("发送消息反馈" + result_back);
            if (!result_back.containsKey("code")) {
                return new DataResponse().setMsg("发送失败").setStatus(Status.FAILED);
            }
            if (!"0".equals(result_back.getString("code"))) {
                String msg = result_back.getString("msg");
                if (NotOnline.equals(msg)) {
                    msg = "当前微信暂未绑定";
                }
                //发送失败不做记录
                return new DataResponse().setMsg(msg).setStatus(Status.FAILED);
            }

            // One timestamp is shared by last_message, the vip_message summary and the
            // vip_message_content row, so the three sort together.
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            JSONObject last_message = new JSONObject();
            //发送成功入vip_message_content
            last_message.put("message_content", message_content);
            last_message.put("message_type", message_type);
            last_message.put("message_flag", message_flag);
            last_message.put("message_date", time);
            // message_direction "1" marks an outgoing message; messages received through
            // chatToUser start as "0".
            last_message.put("message_direction", "1");
            last_message.put("type", type);
            last_message.put("is_group_vip", is_group_vip);
            Update update = new Update();
            // Group messages also carry the sending staff identity, so group views can show who
            // spoke.
            if ("Y".equals(is_group_vip)) {
                last_message.put("sender_avatar", sender_user_avatar);
                last_message.put("sender_nick_name", sender_nick_name);
                last_message.put("sender_vip_id", sender_vip_id);
                last_message.put("sender_wx_id", sender_wx_id);
            }
            //更新def_vip 这里只更新最后一条消息
            update.set("last_message", last_message);
            log.info("---chatVip------" + update);
            // Keyed by vip_id only; the recipient was found above, so this updates that record.
            mongoTemplate.upsert(query, update, Vip.class);
            //凡是是自己发给别人的内容都是自己的头像
            update.set("head_img", sender_vip_avatar);
            // getN is the number of vip_message summaries that matched this vip_id; zero means no
            // conversation summary exists yet, and one is created below.
            WriteResult writeResult_message = mongoTemplate.updateMulti(query, update, "vip_message");

            //如果vip_message未更新
            log.info("writeResult_message.getN()--" + writeResult_message.getN());
            if (writeResult_message.getN() == 0) {
                log.info("--def_message-不存在-");
                //更新vip_message表
                //不存在就新增 这个表只存最后一条消息
                JSONObject vip_message = new JSONObject();
                vip_message.put("vip_id", vip_id);
                vip_message.put("user_id", user_id);
                vip_message.put("u_uin", u_uin);
                vip_message.put("wx_id", wx_id);
                vip_message.put("is_active", "Y");
                vip_message.put("modified_date", time);
                vip_message.put("created_date", time);
                //发送者 接收者
                vip_message.put("modifier_id", user_id);
                vip_message.put("creator_id", user_id);
                vip_message.put("nick_name", nick_name);
                if ("Y".equals(is_group_vip)) {
                    vip_message.put("head_img", sender_vip_avatar);
                } else {
                    vip_message.put("head_img", sender_vip_avatar);
                }
                vip_message.put("last_message", last_message);
                // The JSONObject has no _id, so save inserts a new summary document.
                mongoTemplate.save(vip_message, "vip_message");
            }
            //插入vip_message_content 这个表存所有的聊天消息
            JSONObject vip_message_content = last_message;
            vip_message_content.put("vip_id", vip_id);
            vip_message_content.put("user_id", user_id);
            vip_message_content.put("is_active", "Y");
            vip_message_content.put("modified_date", time);
            vip_message_content.put("created_date", time);
            //发送者 接收者
            vip_message_content.put("modifier_id", user_id);
            vip_message_content.put("message_flag", message_flag);
            vip_message_content.put("creator_id", user_id);
            vip_message_content.put("is_group_vip", is_group_vip);
            vip_message_content.put("u_uin", u_uin);
            if ("Y".equals(is_group_vip)) {
                vip_message_content.put("sender_avatar", sender_user_avatar);
                vip_message_content.put("sender_nick_name", sender_nick_name);
                vip_message_content.put("sender_vip_id", sender_vip_id);
                vip_message_content.put("sender_wx_id", sender_wx_id);
            }
            mongoTemplate.insert(vip_message_content, "vip_message_content");
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setMsg("发送失败").setStatus(Status.FAILED);
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
    }

    /**
     * 发送消息给好友 新
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatToVipV2(DataRequest dataRequest) {
        // image_url, page_path and title matter only for the miniprogrampage type.
        JSONObject data = dataRequest.getData();
        String message_type = data.getString("message_type");
        String message_flag = data.getString("message_flag");
        String image_url = data.getString("image_url");
        String pagepath = data.getString("page_path");
        String title = data.getString("title");
        String message_content = data.getString("message_content");
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String type = data.getString("type");

        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        Vip vip = mongoTemplate.findOne(query, Vip.class);
        if (null == vip) {
            return new DataResponse().setMsg("会员不存在").setStatus(Status.FAILED);
        }
        // The contact's corp_code selects the Corp that supplies the app id for the call and the
        // default cover image.
        String corp_code = vip.getCorp_code();
        //自己头像
        String sender_vip_avatar = vip.getHead_img();
        String is_group_vip = vip.getIs_group_vip();
        if (StringUtils.isBlank(is_group_vip)) {
            is_group_vip = "N";
        }
        // corp is used outside the try block below, so a contact whose corp_code has no Corp
        // record makes the method throw instead of returning FAILED.
        Corp corp = mongoTemplate.findOne(new Query(Criteria.where("corp_code").is(corp_code)), Corp.class);
        String nick_name = vip.getNick_name();
        JSONObject message_data = new JSONObject();
        // Messages are addressed to the contact's mini_openid rather than its wx_id.
        message_data.put("touser", vip.getMini_openid());
        // message_type picks the message shape; a type that matches none of the four branches
        // leaves msgtype unset, and only msg_content is added.
        if ("Text".equals(message_type)) {
            message_data.put("msgtype", "text");
            JSONObject text = new JSONObject();
            text.put("content", message_content);
            message_data.put("text", text);
        } else if ("Picture".equals(message_type)) {
            message_data.put("msgtype", "image");
            JSONObject image = new JSONObject();
            // Values without an http prefix are treated as object paths and signed by
            // aliCDNUrlAuth; the signed URL also replaces message_content, so the stored history
            // keeps the URL that was sent.
            if (!message_content.startsWith("http")) {
                message_content = aliCDNUrlAuth.getAuthURLA(message_content);
            }
            image.put("image_url", message_content);
            message_data.put("image", image);
        } else if ("link".equals(message_type)) {
            message_data.put("msgtype", "link");
            JSONObject link = new JSONObject();
            link.put("title", "");
            link.put("url", "");
            link.put("description", "");
            link.put("thumb_url", "");
            message_data.put("link", link);
        } else if ("miniprogrampage".equals(message_type)) {
            message_data.put("msgtype", "miniprogrampage");
            JSONObject miniprogrampage = new JSONObject();
            // A blank title or pagepath falls back to a fixed default, and a blank image_url falls
            // back to the Corp's mini_cover.
            if (kr.soltadex.common.util.StringUtils.isNull(title)) {
                title = "云帆数字客服";
            }
            miniprogrampage.put("title", title);
            if (kr.soltadex.common.util.StringUtils.isNotNull(image_url)) {
                if (!image_url.startsWith("http")) {
                    image_url = aliCDNUrlAuth.getAuthURLA(image_url);
                }
                miniprogrampage.put("image_url",image_url);
            } else {
                miniprogrampage.put("image_url", corp.getMini_cover());
            }
            if (kr.soltadex.common.util.StringUtils.isNull(pagepath)) {
                pagepath = "pages/home/index";
            }
            miniprogrampage.put("pagepath", pagepath);
            message_data.put("miniprogrampage", miniprogrampage);
        }
        message_data.put("msg_content", message_content);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("public_appid", corp.getMini_appid());
        // message_data travels as a JSON string inside the outer object, next to the corp's
        // mini_appid under public_appid.
        jsonObject.put("message_data", message_data.toJSONString());
        JSONObject object = new JSONObject();
        object.put("message", "发送成功");
        if (StringUtils.isBlank(type)) {
            type = "1";
        }
        Query query_wx = new Query();
        query_wx.addCriteria(Criteria.where("vip_id").is(vip_id));
        try {
            DataRequest dataRequest1 = new DataRequest();
            dataRequest1.setData(jsonObject);
            // Only a response with Status.SUCCESS counts as delivered; everything after this point
            // runs only for delivered messages.
            DataResponse dataResponse1 = wechatAgent.callRest(dataRequest1, "/wechat/message/kf");
            log.info("发送消息反馈" + dataResponse1.toString());
            if (!dataResponse1.getStatus().equals(Status.SUCCESS)) {
                // Three error prefixes are mapped to localized texts (too many replies without the
                // user writing first, user inactive for over 24 hours, media still uploading); any
                // other failure response is returned as received.
                if (dataResponse1.getMsg().startsWith("out of response count")) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("用户没主动聊天后，连续调用客服接口超过20次");
                }
                if (dataResponse1.getMsg().startsWith("response out of time limit or subscription")) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("用户微信不活跃时间超过24小时");
                }
                if (dataResponse1.getMsg().startsWith("invalid media_id hint")) {
                    return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("请重试，上传微信素材中");
                }
               return dataResponse1;
            }
            String time = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
            JSONObject last_message = new JSONObject();
            //发送成功入vip_message_content
            last_message.put("message_content", message_content);
            last_message.put("message_type", message_type);
            last_message.put("message_flag", message_flag);
            last_message.put("message_date", time);
            last_message.put("message_direction", "1");
            last_message.put("type", type);
            last_message.put("is_group_vip", is_group_vip);
            Update update = new Update();
            // Unlike chatToVip, the Vip upsert and the vip_message update here match both vip_id
            // and user_id, so only this staff account's records are touched.
            query.addCriteria(Criteria.where("user_id").is(user_id));
            update.set("last_message", last_message);
            log.info("---chatVip------" + update);
            // If no Vip matches both fields, the upsert creates a Vip document holding vip_id,
            // user_id and last_message.
            mongoTemplate.upsert(query, update, Vip.class);
            //凡是是自己发给别人的内容都是自己的头像
            update.set("head_img", sender_vip_avatar);
            WriteResult writeResult_message = mongoTemplate.updateMulti(query, update, "vip_message");

            //如果vip_message未更新
            log.info("writeResult_message.getN()--" + writeResult_message.getN());
            if (writeResult_message.getN() == 0) {
                log.info("--def_message-不存在-");
                //更新vip_message表
                //不存在就新增 这个表只存最后一条消息
                JSONObject vip_message = new JSONObject();
                vip_message.put("vip_id", vip_id);
                vip_message.put("user_id", user_id);
                vip_message.put("is_active", "Y");
                vip_message.put("modified_date", time);
                vip_message.put("created_date", time);
                //发送者 接收者
                vip_message.put("modifier_id", user_id);
                vip_message.put("creator_id", user_id);
                vip_message.put("nick_name", nick_name);
                if ("Y".equals(is_group_vip)) {
                    vip_message.put("head_img", sender_vip_avatar);
                } else {
                    vip_message.put("head_img", sender_vip_avatar);
                }
                vip_message.put("last_message", last_message);
                mongoTemplate.save(vip_message, "vip_message");
            }
            //插入vip_message_content 这个表存所有的聊天消息
            JSONObject vip_message_content = new JSONObject();
            vip_message_content = last_message;
            vip_message_content.put("vip_id", vip_id);
            vip_message_content.put("user_id", user_id);
            vip_message_content.put("is_active", "Y");
            vip_message_content.put("modified_date", time);
            vip_message_content.put("created_date", time);
            //发送者 接收者
            vip_message_content.put("modifier_id", user_id);
            vip_message_content.put("message_flag", message_flag);
            vip_message_content.put("creator_id", user_id);
            vip_message_content.put("is_group_vip", is_group_vip);
            // u_uin is read from the staff account only at this point; if no User matches user_id,
            // the exception is caught below and FAILED is returned after the message was already
            // sent.
            vip_message_content.put("u_uin", mongoTemplate.findOne(new Query(Criteria.where("user_id").is(user_id)), User.class).getUin());
            mongoTemplate.insert(vip_message_content, "vip_message_content");
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setMsg("发送失败").setStatus(Status.FAILED);
        }
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setData(object);
    }

    /**
     * 消息插入方法
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatToUser(DataRequest dataRequest) {
        // Inbound event from an account's client; user_id in the payload holds the staff account's
        // own wx_id, while wx_id holds the contact's or group's.
        JSONObject data = dataRequest.getData();
        JSONObject pusToUser = new JSONObject();
        String message_type = data.getString("message_type");
        String head_img = data.getString("head_img");
        String nick_name = data.getString("nick_name");
        String remark_name = data.getString("remark_name");
        String desc = data.getString("description");
        String message_content = data.getString("message_content");
        String thumb_width = data.getString("thumb_width");
        String thumb_height = data.getString("thumb_height");
        // is_silence defaults to true and from_self to false; together they decide in chatToOther
        // whether a visible notification is pushed.
        Boolean is_silence = data.getBoolean("is_silence");
        //true 自己发送的
        Boolean from_self = data.getBoolean("from_self");
        //用户微信的id
        String user_wx_id = data.getString("user_id");
        String wx_id = data.getString("wx_id");
        if (null == is_silence) {
            is_silence = true;
        }
        if (null == from_self) {
            from_self = false;
        }
        // is_group true marks a group chat; it is stored as "Y" or "N" on both the contact and the
        // message.
        Boolean is_group = data.getBoolean("is_group");
        String is_group_vip = "N";
        if (null != is_group && is_group) {
            is_group_vip = "Y";
        }
        Query query = new Query();
        // The staff account is found by its wx_id; an unknown wx_id ends the call with code -1.
        query.addCriteria(Criteria.where("wx_id").is(user_wx_id));
        User user = mongoTemplate.findOne(query, User.class);
        if (null == user) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        String user_id = user.getUser_id();
        // Overwriting user_id in the shared request data is needed: chatToOther reads user_id from
        // this same object and looks the User up by internal id.
        data.put("user_id", user_id);
        String u_uin = user.getUin();
        String role_type = user.getRole_type();
        Boolean is_store=false;
        // Only role R2000 accounts go on to store the message through chatToOther; group messages
        // for any other role are acknowledged as success and dropped here.
        if("R2000".equals(role_type)){
            is_store = true;
        }else if (null != is_group && is_group) {
            return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
        }

        String message_direction = "0";
        String message_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE);
        // message_time arrives in seconds; appending "000" turns it into milliseconds for
        // TimeUtils.getTime, so "1234" becomes 1234000. Without message_time the current time is
        // used.
        if (kr.soltadex.common.util.StringUtils.isNotNull(data.getString("message_time"))) {
            message_date = data.getString("message_time");
            message_date = message_date + "000";
            message_date = TimeUtils.getTime(Long.parseLong(message_date));

        }
        // The push text is the description when present, otherwise a fixed fallback.
        if (StringUtils.isNotBlank(desc)) {
            pusToUser.put("content", desc);
        } else {
            pusToUser.put("content", "新的通知消息");
        }
        // Known types are normalized to the casing used elsewhere (Picture, Recording, Text,
        // animation, video); message_type must not be null, because toLowerCase is called on it.
        if ("picture".equals(message_type.toLowerCase())) {
            message_type = "Picture";
        } else if ("recording".equals(message_type.toLowerCase())) {
            message_type = "Recording";
        } else if ("text".equals(message_type.toLowerCase())) {
            message_type = "Text";
        } else if ("animation".equals(message_type.toLowerCase())) {
            message_type = "animation";
        } else if ("video".equals(message_type.toLowerCase())) {
            message_type = "video";
        } else if (!"friend_add_request".equals(message_type.toLowerCase())) {
            //通知类消息

            if ("notice".equalsIgnoreCase(message_type)) {
                log.info("notice-" + data);
                // A notice saying a friend request was accepted, or that a contact was added,
                // creates the Vip if none exists for this wx_id, staff account and uin; way
                // records which notice created it.
                if (message_content.contains("通过了你的朋友验证请求")) {
                    //通过加好友消息
                    Query query_vip = new Query();
                    query_vip.addCriteria(Criteria.where("wx_id").is(wx_id));
                    query_vip.addCriteria(Criteria.where("user_id").is(user_id));
                    query_vip.addCriteria(Criteria.where("u_uin").is(u_uin));
                    Vip vip = mongoTemplate.findOne(query_vip, Vip.class);
                    if (null == vip) {
                        Vip vip_new = new Vip();
                        vip_new.setNick_name(nick_name);
                        vip_new.setVip_name(StringUtils.isNotBlank(remark_name) ? remark_name : nick_name);
                        vip_new.setRemark_name(remark_name);
                        vip_new.setUser_id(user_id);
                        vip_new.setU_uin(u_uin);
                        vip_new.setCreated_date(message_date);
                        vip_new.setModified_date(message_date);
                        vip_new.setWx_id(wx_id);
                        vip_new.setIs_active("Y");
                        vip_new.setIs_group_vip(is_group_vip);
                        vip_new.setWay("通过了你的朋友验证请求");
                        log.info(vip_new);
                        mongoTemplate.insert(vip_new);
                    }
                }
                if (message_content.contains("你已添加")) {
                    //通过加好友消息
                    Query query_vip = new Query();
                    query_vip.addCriteria(Criteria.where("wx_id").is(wx_id));
                    query_vip.addCriteria(Criteria.where("user_id").is(user_id));
                    query_vip.addCriteria(Criteria.where("u_uin").is(u_uin));
                    Vip vip = mongoTemplate.findOne(query_vip, Vip.class);
                    if (null == vip) {
                        Vip vip_new = new Vip();
                        vip_new.setNick_name(nick_name);
                        vip_new.setVip_name(StringUtils.isNotBlank(remark_name) ? remark_name : nick_name);
                        vip_new.setRemark_name(remark_name);
                        vip_new.setUser_id(user_id);
                        vip_new.setU_uin(u_uin);
                        vip_new.setCreated_date(message_date);
                        vip_new.setModified_date(message_date);
                        vip_new.setWx_id(wx_id);
                        vip_new.setIs_active("Y");
                        vip_new.setIs_group_vip(is_group_vip);
                        vip_new.setWay("你已添加");
                        log.info(vip_new);
                        mongoTemplate.insert(vip_new);
                    }
                }
                if (message_content.contains("修改群名为")) {
                    BasicDBObject basicDBObject_ = new BasicDBObject();
                    BasicDBObject update = new BasicDBObject();
                    BasicDBObject query_ = new BasicDBObject();
                    // Takes the text from two characters after the first "为" up to, but not
                    // including, the last character: for A修改群名为“B群” the index of 为 is 5, so
                    // substring(7, 9) gives B群.
                    nick_name = message_content.substring(message_content.indexOf("为") + 2, message_content.length() - 1);
                    basicDBObject_.put("nick_name", nick_name);
                    log.info(basicDBObject_);
                    update.put("$set", basicDBObject_);
                    query_.put("wx_id", wx_id);
                    query_.put("u_uin", u_uin);
                    // The new group name is written to every vip_message and def_vip document for
                    // this wx_id and uin before the owner is alerted.
                    mongoTemplate.getCollection("vip_message").updateMulti(query_, update);
                    mongoTemplate.getCollection("def_vip").updateMulti(query_, update);
                    DataRequest pusdata = new DataRequest();
                    // Push target alias is the account owner's phone number.
                    pusToUser.put("alias", user.getPhone());
                    pusToUser.put("title", "您有一条新的消息");
                    JSONObject extra = new JSONObject();
                    //消息ID
                    extra.put("message_id", System.currentTimeMillis() + "");
                    extra.put("from_self", from_self.toString());
                    extra.put("is_silence", is_silence.toString());
                    pusToUser.put("extra", extra);
                    pusToUser.put("user_id", user_id);
                    log.info("pusToUser---" + pusToUser);
                    pusdata.setData(pusToUser);
                    pushService.messageAliPush(pusdata);
                }
                // A notice whose whole text equals the binding-success phrase pushes an extra of
                // type login_success to the owner's phone.
                if (message_content.equals("绑定成功")) {
                    DataRequest pusdata = new DataRequest();
                    pusToUser.put("alias", user.getPhone());
                    pusToUser.put("title", "您有一条新的消息");
                    JSONObject extra = new JSONObject();
                    //消息ID
                    extra.put("id", System.currentTimeMillis() + "");
                    extra.put("type", "login_success");
                    pusToUser.put("extra", extra);
                    pusToUser.put("user_id", user_id);
                    log.info("pusToUser---" + pusToUser);
                    pusdata.setData(pusToUser);
                    pushService.messageAliPush(pusdata);
                }
                return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
            }
            return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
        }
        //先查库 如果没有此会员，将会员添加到mongo
        Query query_vip = new Query();
        // The contact key is the triple wx_id, user_id, u_uin, the same one the notice branch
        // uses, so a contact created there is reused here.
        query_vip.addCriteria(Criteria.where("wx_id").is(wx_id));
        query_vip.addCriteria(Criteria.where("user_id").is(user_id));
        query_vip.addCriteria(Criteria.where("u_uin").is(u_uin));
        Vip vip = mongoTemplate.findOne(query_vip, Vip.class);
        String vip_id = "";
        if (null == vip) {
            //gh_ 开头的账号不添加
            if (wx_id.startsWith("gh_")) {
                return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
            }
            log.info("新增会员");
            Vip vip_new = new Vip();
            vip_new.setNick_name(nick_name);
            vip_new.setVip_name(StringUtils.isNotBlank(remark_name)?remark_name:nick_name);
            vip_new.setRemark_name(remark_name);
            vip_new.setHead_img(head_img);
            vip_new.setUser_id(user_id);
            vip_new.setU_uin(u_uin);
            vip_new.setIs_active("Y");
            vip_new.setCreated_date(message_date);
            vip_new.setModified_date(message_date);
            vip_new.setWx_id(wx_id);
            vip_new.setWay("聊天新增");
            vip_new.setIs_group_vip(is_group_vip);
            log.info(vip_new);
            // insert fills vip_new's _id, whose string form becomes the vip_id used in Redis keys
            // and pushes; only that vip_id is carried into the placeholder Vip.
            mongoTemplate.insert(vip_new);
            vip = new Vip();
            vip.setVip_id(vip_new.get_id().toString());
        }else{
            // For a known contact, the profile fields from the event replace the stored ones;
            // vip_name prefers remark_name over nick_name.
            Update query_update = new Update();
            query_update.set("head_img",head_img);
            query_update.set("is_active","Y");
            query_update.set("nick_name",nick_name);
            query_update.set("remark_name",remark_name);
            query_update.set("modified_date",message_date);
            query_update.set("vip_name",StringUtils.isNotBlank(remark_name)?remark_name:nick_name);
            query_update.set("update_time",TimeUtils.getCurrentTimeInString(TimeUtils.DATETIME_FORMAT_DATE));
            mongoTemplate.upsert(query_vip,query_update,Vip.class);
        }
        String alias = user.getPhone();
        vip_id = vip.getVip_id();
        DataRequest pusdata = new DataRequest();
        pusToUser.put("alias", alias);
        pusToUser.put("title", "您有一条新的消息");
        JSONObject extra = new JSONObject();
        //消息ID
        extra.put("message_id", System.currentTimeMillis() + "");
        extra.put("vip_id", vip_id);
        extra.put("from_self", from_self.toString());
        extra.put("is_silence", is_silence.toString());
        pusToUser.put("extra", extra);
        pusToUser.put("user_id", user_id);

        pusdata.setData(pusToUser);

        //redis 构建key
        String key = "message@" + user_id + "@" + u_uin + "@" + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO) + "@" + vip_id;
        // message is the record later queued in Redis or stored in vip_message_content;
        // message_direction starts as "0" and becomes "1" for own messages.
        JSONObject message = new JSONObject();
        message.put("nick_name", nick_name);
        message.put("message_type", message_type);
        message.put("message_direction", message_direction);
        message.put("message_date", message_date);
        message.put("head_img", head_img);
        message.put("u_uin", u_uin);
        message.put("vip_id", vip_id);
        message.put("wx_id", wx_id);
        message.put("thumb_height", thumb_height);
        message.put("thumb_width", thumb_width);
        message.put("user_id", user_id);
        message.put("is_group_vip", is_group_vip);
        message.put("message_content", message_content);
        message.put("is_friend", "Y");
        // For group messages the sender's identity comes from the event; is_friend becomes Y, and
        // sender_vip_id is set, only when the sender is also a contact of this staff account and
        // uin.
        if ("Y".equals(is_group_vip)) {
            message.put("sender_wx_id", data.getString("sender_wx_id"));
            message.put("sender_nick_name", data.getString("sender_nick_name"));
            message.put("sender_avatar", data.getString("sender_avatar"));
            //群成员是否为好友
            String is_friend = "N";
            Query query_vip_by = new Query();
            query_vip_by.addCriteria(Criteria.where("u_uin").is(u_uin));
            query_vip_by.addCriteria(Criteria.where("wx_id").is(data.getString("sender_wx_id")));
            query_vip_by.addCriteria(Criteria.where("user_id").is(user_id));
            Vip groupVip = mongoTemplate.findOne(query_vip_by, Vip.class);
            if (null != groupVip) {
                message.put("sender_vip_id", groupVip.getVip_id());
                is_friend = "Y";
            }
            message.put("is_friend", is_friend);
        }
        if (from_self) {//自己发的消息
            JSONObject last_message = new JSONObject();
            last_message.put("message_content", message_content);
            last_message.put("is_group_vip", is_group_vip);
            if("Y".equals(is_group_vip)){
                last_message.put("sender_wx_id", data.getString("sender_wx_id"));
                last_message.put("sender_nick_name", data.getString("sender_nick_name"));
                last_message.put("sender_avatar", data.getString("sender_avatar"));
            }
            last_message.put("message_date", message_date);
            last_message.put("message_type", message_type);
            last_message.put("message_direction", "1");
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("last_message", last_message);
            BasicDBObject queryMessage = new BasicDBObject();
            queryMessage.put("user_id", user_id);
            queryMessage.put("vip_id", vip_id);
            BasicDBObject update = new BasicDBObject();
            update.put("$set", basicDBObject);
            // Messages sent from the account's own phone are stored as outgoing.
            message.put("message_direction", "1");
        }

        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        query_.addCriteria(Criteria.where("vip_id").is(vip_id));
        Update query_update = new Update();
        query_update.set("last_message", message);
        query_update.set("head_img", head_img);
        query_update.set("is_group_vip", is_group_vip);
        if (!is_silence && !from_self) {
        }
        // Only store accounts reach chatToOther, which stores the message and sends the pushes;
        // for other accounts the method ends after updating the contact.
        if(is_store){
            chatToOther(dataRequest, vip_id, message);
        }
        return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS);
    }

    /**
     * Returns the staff accounts that share this account's conversations: the auth_users list when
     * it is non-empty, otherwise every active account with the same store_id and corp_code, which
     * can include the caller. The User must exist, or getStore_id throws.
     */
    public List<User> chooseStoreUser(String user_id) {
        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        String store_id = user.getStore_id();
        String corp_code = user.getCorp_code();
        JSONArray array = user.getAuth_users();
        List<User> users = new ArrayList<>();
        if (null != array && array.size() > 0) {
            users = mongoTemplate.find(Query.query(Criteria.where("user_id").in(array)), User.class);
        } else {
            users = mongoTemplate.find(Query.query(Criteria.where("store_id").is(store_id).and("is_active").is("Y").and("corp_code").is(corp_code)), User.class);
        }
        return users;
    }


    /**
     * Returns the first account with role R2000 in the same store and corp as user_id, or null
     * when there is none; the account for user_id must exist.
     */
    public User getStoreUser(String user_id) {
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String store_id = user_.getStore_id();
        String corp_code = user_.getCorp_code();
        //查询门店账号
        User userStore = mongoTemplate.findOne(Query.query(Criteria.where("role_type").is("R2000").and("store_id").is(store_id).and("corp_code").is(corp_code)),User.class);
        return userStore;
    }

    /**
     * Stores an inbound message under the store account's id and alerts related staff; message is
     * changed in place (user_id, and message_direction for own messages).
     */
    public void chatToOther(DataRequest dataRequest, String vip_id, JSONObject message) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String nick_name = data.getString("nick_name");
        Boolean from_self = data.getBoolean("from_self");
        if (null == from_self) {
            from_self = false;
        }
        Boolean is_silence = data.getBoolean("is_silence");
        if (null == is_silence) {
            is_silence = true;
        }
        User user = mongoTemplate.findOne(Query.query(Criteria.where("user_id").is(user_id)), User.class);
        String store_id = user.getStore_id();
        String u_uin = user.getUin();
        // Accounts without a store_id do nothing here, so their messages are neither stored nor
        // pushed.
        if (kr.soltadex.common.util.StringUtils.isNotNull(store_id)) {
            //通过角色查询门店账号
            User userItem = getStoreUser(user_id);
            String userId = userItem.getUser_id();
            message.put("user_id", userId);
            // Key layout is m@store user@uin@day@vip_id; chatList, readAllMessage,
            // update__message_read and removeChatListItem all read vip_id as the fifth @-separated
            // part of it.
            String key = "m@" + userId + "@" + u_uin + "@" + TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO) + "@" + vip_id;
            // Messages from the contact are queued in Redis, scored by arrival time in
            // milliseconds, and reach MongoDB only when the conversation is read; own messages go
            // straight to MongoDB.
            if (!from_self) {
                RedisTemplate<String, Object> redisTemplate = redisClient.getRedisTemplate();
                ZSetOperations<String, Object> zset = redisTemplate.opsForZSet();
                Boolean v = zset.add(key, message, System.currentTimeMillis());
                log.info("redis插入" + v);
            } else {
                JSONObject last_message = new JSONObject();
                last_message.put("message_content", message.getString("message_content"));
                last_message.put("is_group_vip", message.getString("is_group_vip"));
                if ("Y".equals(message.getString("is_group_vip"))) {
                    last_message.put("sender_wx_id", data.getString("sender_wx_id"));
                    last_message.put("sender_nick_name", data.getString("sender_nick_name"));
                    last_message.put("sender_avatar", data.getString("sender_avatar"));
                }
                last_message.put("message_date", message.getString("message_date"));
                last_message.put("message_type", message.getString("message_type"));
                last_message.put("message_direction", "1");
                //更新最后一条消息
                BasicDBObject basicDBObject = new BasicDBObject();
                basicDBObject.put("last_message", last_message);
                basicDBObject.put("nick_name", nick_name);
                BasicDBObject queryMessage = new BasicDBObject();
                queryMessage.put("user_id", userId);
                queryMessage.put("vip_id", vip_id);
                BasicDBObject update = new BasicDBObject();
                update.put("$set", basicDBObject);
                DBCollection dbCollection = mongoTemplate.getCollection("vip_message");
                // Updates the store account's summary for this contact; when none matches, a new
                // one is inserted with the message date as modified_date.
                WriteResult writeResult = dbCollection.update(queryMessage, update);
                if (writeResult.getN() == 0) {
                    JSONObject object = new JSONObject();
                    object.put("last_message", last_message);
                    object.put("nick_name", message.getString("nick_name"));
                    object.put("user_id", userId);
                    object.put("head_img", message.getString("head_img"));
                    object.put("vip_id", vip_id);
                    object.put("u_uin", u_uin);
                    object.put("wx_id", data.getString("wx_id"));
                    object.put("modified_date", message.getString("message_date"));
                    mongoTemplate.insert(object, "vip_message");
                }
                log.info("---新增-from_self-true-" + writeResult.getN());
                message.put("message_direction", "1");
                mongoTemplate.insert(message, "vip_message_content");
            }
            Query query_ = new Query();
            query_.addCriteria(Criteria.where("user_id").is(user_id));
            query_.addCriteria(Criteria.where("vip_id").is(vip_id));
            Update query_update = new Update();
            query_update.set("last_message", message);
            query_update.set("head_img", message.getString("head_img"));
            query_update.set("is_group_vip", message.getString("is_group_vip"));
            DataRequest pusdata = new DataRequest();
            JSONObject pusToUser = new JSONObject();
            if (StringUtils.isNotBlank(data.getString("description"))) {
                pusToUser.put("content", data.getString("description"));
            } else {
                pusToUser.put("content", "新的通知消息");
            }
            pusToUser.put("title", "您有一条新的消息");
            JSONObject extra = new JSONObject();
            //消息ID
            extra.put("message_id", System.currentTimeMillis() + "");
            extra.put("vip_id", vip_id);
            pusToUser.put("extra", extra);
            pusToUser.put("user_id", userId);
            pusToUser.put("alias", userItem.getPhone());
            pusdata.setData(pusToUser);
            // A visible notification goes out only for non-silent messages from the contact; the
            // in-app message push is sent in every case.
            if (!is_silence && !from_self) {
                pushService.notificationAliPush(pusdata);
            }
            //无论from_self是否为true，都推送
            pushService.messageAliPush(pusdata);
            // The same pusToUser object is reused for each related account, with user_id and alias
            // overwritten; the store account is skipped because it was pushed above.
            List<User> users = chooseStoreUser(user_id);
            for (int i = 0; i < users.size(); i++) {
                User user1 = users.get(i);
                String user_id_ = user1.getUser_id();
                if (!userId.equals(user_id_)) {
                    pusToUser.put("user_id", user_id_);
                    pusToUser.put("alias", user1.getPhone());
                    pusdata.setData(pusToUser);
                    if (!is_silence && !from_self) {
                        pushService.notificationAliPush(pusdata);
                    }
                    //无论from_self是否为true，都推送
                    pushService.messageAliPush(pusdata);
                }
            }
        }
    }

    /**
     * 获取历史消息列表
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatList(DataRequest dataRequest) {
        // vip_message holds one summary per conversation; Redis supplies newer messages not yet
        // moved into MongoDB.
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message");
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("发送失败,未找到对应客服");
        }

        JSONObject user = new JSONObject();
        JSONArray mapList_vip = new JSONArray();

        //判断微信状态
        DataResponse response = wxService.getState(dataRequest);
        // When wxService.getState reports FAILED, an empty list is returned with SUCCESS rather
        // than an error; the same holds below when the account has no uin.
        if (response.getStatus().equals(Status.FAILED)) {
            user.put("user", mapList_vip);
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(user);
        }

        String u_uin = user_.getUin();
        if (kr.soltadex.common.util.StringUtils.isNull(u_uin)) {
            user.put("user", mapList_vip);
            return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setData(user);
        }


        // page_num is zero-based; missing values read as 0 through getIntValue.
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        //准备两份数据,一份从redis取,一份从mongo中取
        List<Map<String, Object>> list_content = new ArrayList<>();
        List<Map<String, Object>> mapList_result = new ArrayList<>();
        //mongoDb操作
        BasicDBList values = new BasicDBList();
        values.add(new BasicDBObject("user_id", user_id));
        values.add(new BasicDBObject("u_uin", u_uin));
        BasicDBObject query1 = new BasicDBObject();
        query1.put("$and", values);

        // Maps vip_id to the Redis members of that contact's newest daily key.
        Map<String, Set<Object>> mapList_vip_redis = new HashedMap();

        // Scans the last three days from oldest (i=2) to today (i=0); each put replaces the
        // earlier set, so a contact with keys on day-2 and today keeps only today's messages.
        for (int i = 2; i >= 0; i--) {
            String date = "";
            try {
                date = TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            } catch (Exception e) {
                continue;
            }
            String key_day = "m@" + user_id + "@" + u_uin + "@" + date + "*";
            // key_day already ends with *, and keys wraps it in * again, so the pattern matches
            // any key containing m@user@uin@day; keys scans the whole Redis keyspace.
            Set<String> mapList = redisClient.getRedisTemplate().keys("*" + key_day + "*");
            if (mapList.size() > 0) {
                for (String str : mapList) {
                    log.info(str);
                    // vip_id is index 4 of the @-split key; this holds only while none of the
                    // parts contains @.
                    String vip_id = str.split("@")[4];
                    if (mapList_vip_redis.containsKey(vip_id)) {
                        Set<Object> resultSet = redisClient.getRedisTemplate().opsForZSet().rangeByScore(str, 0, System.currentTimeMillis());
                        mapList_vip_redis.put(vip_id, resultSet);
                    } else {
                        Set<Object> resultSet = redisClient.getRedisTemplate().opsForZSet().rangeByScore(str, 0, System.currentTimeMillis());
                        mapList_vip_redis.put(vip_id, resultSet);
                    }

                }
            }
        }
        DBCursor dbCur = dbCollection.find(query1);
        //表中取出来数据
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, Object> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            list_content.add(map);
        }
        if (list_content.size() > 0) {
            for (int i = 0; i < list_content.size(); i++) {
                //判断vip_id是否存在，存在加载redis数据，不存在取数据库存的
                String vip_id = String.valueOf(list_content.get(i).get("vip_id"));
                // A contact with Redis messages is shown from its newest Redis member through
                // ToSet, and is removed from the map so it is not added again below.
                if (mapList_vip_redis.containsKey(vip_id)) {
                    Set<Object> openIdMessage = mapList_vip_redis.get(vip_id);
                    mapList_vip_redis.remove(vip_id);
                    mapList_result.add(ToSet(openIdMessage));
                } else if (!mapList_vip_redis.containsKey(vip_id)) {
                    Map<String, Object> result_item = new HashedMap();
                    //总数
                    Set<Object> openIdMessage = mapList_vip_redis.get(vip_id);
                    if (null != openIdMessage) {
                        result_item.put("count", openIdMessage.size() + "");
                    } else {
                        result_item.put("count", "0");
                    }
                    result_item.put("nick_name", String.valueOf(list_content.get(i).get("nick_name")));
                    result_item.put("head_img", String.valueOf(list_content.get(i).get("head_img")));
                    result_item.put("wx_id", String.valueOf(list_content.get(i).get("wx_id")));
                    result_item.put("message_date", String.valueOf(((Map) list_content.get(i).get("last_message")).get("message_date")));
                    String is_group_vip = String.valueOf(((Map) list_content.get(i).get("last_message")).get("is_group_vip"));
                    // String.valueOf turns a missing flag into the text "null", which is shown as
                    // N.
                    result_item.put("is_group_vip", "null".equals(is_group_vip) ? "N" : is_group_vip);
                    //如果是群
                    if ("Y".equals(is_group_vip)) {
                        String sender_nick_name = String.valueOf(((Map) list_content.get(i).get("last_message")).get("sender_nick_name"));
                        result_item.put("message_content", sender_nick_name+": "+String.valueOf(((Map) list_content.get(i).get("last_message")).get("message_content")));
                    } else {
                        result_item.put("message_content", String.valueOf(((Map) list_content.get(i).get("last_message")).get("message_content")));
                    }
                    result_item.put("vip_id", "null".equals(String.valueOf(list_content.get(i).get("vip_id"))) ? "" : String.valueOf(list_content.get(i).get("vip_id")));
                    result_item.put("message_type", String.valueOf(((Map) list_content.get(i).get("last_message")).get("message_type")));
                    mapList_result.add(result_item);
                }
            }
            //处理剩余数据
            for (String key : mapList_vip_redis.keySet()) {
                Set<Object> openIdMessage = mapList_vip_redis.get(key);
                mapList_result.add(ToSet(openIdMessage));
            }
        } else {
            for (String key : mapList_vip_redis.keySet()) {
                Set<Object> openIdMessage = mapList_vip_redis.get(key);
                mapList_result.add(ToSet(openIdMessage));
            }
        }
        //排序
        JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(mapList_result));
        JSONArray jsonArraymessage = JSONArraySortUtil.sortDesc(jsonArray, "message_date");
        //分页操作

        int endIndex = (page_num + 1) * page_size;
        if (endIndex > jsonArraymessage.size()) {
            endIndex = jsonArraymessage.size();
        }
        for (int i = page_num * page_size; i < endIndex; i++) {
            JSONObject map = jsonArraymessage.getJSONObject(i);
            //增加备注名
            String wx_id = map.getString("wx_id");

            // remark_name comes from a Redis string keyed user_id-u_uin-wx_id and is passed
            // through checkString.
            String remark_name = RedisUtil.get(user_id + "-" + u_uin + "-" + wx_id);
            map.put("remark_name", kr.soltadex.common.util.StringUtils.checkString(remark_name));
            mapList_vip.add(map);
        }

        user.put("user", mapList_vip);
        return new DataResponse().setData(user).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 获取历史消息列表
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatListV2(DataRequest dataRequest) {
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message");
        // vip_message_content is read only to count unread rows per contact.
        DBCollection dbCollection_content = mongoTemplate.getCollection("vip_message_content");
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("发送失败,未找到对应客服");
        }

        JSONObject user = new JSONObject();
        JSONArray mapList_vip = new JSONArray();
        int page_num = data.getIntValue("page_num");
        int page_size = data.getIntValue("page_size");
        //mongoDb操作
        BasicDBObject query1 = new BasicDBObject();
        query1.put("user_id", user_id);
        // Paging and ordering by modified_date, newest first, happen in MongoDB; Redis is not
        // read, so messages still queued there do not show here.
        DBCursor dbCur = dbCollection.find(query1).limit(page_size).skip(page_num * page_size).sort(new BasicDBObject("modified_date", -1));
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, Object> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            // Each summary must carry vip_id and last_message, or toString throws.
            String vip_id = map.get("vip_id").toString();
            // last_message's fields are copied to the top level of the row, overwriting any
            // summary fields with the same names.
            map.putAll(JSONObject.parseObject(map.get("last_message").toString()));
            // count is the number of this contact's history rows still marked is_read N.
            DBCursor dbCur_content = dbCollection_content.find(new BasicDBObject().append("vip_id",vip_id).append("user_id",user_id).append("is_read","N"));
            map.put("count",dbCur_content.count());
            mapList_vip.add(map);
        }
        user.put("user", mapList_vip);
        return new DataResponse().setData(user).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * Builds a chat-list row from one contact's Redis members: the loop leaves jsonObject on the
     * last member, which is the newest because rangeByScore returns members in ascending score
     * order, and count is the member count. Each member is cast to JSONObject, so the Redis value
     * serializer must produce that type. An empty set gives a row of nulls, an empty nick_name,
     * is_group_vip N and count "0".
     */
    public static Map<String, Object> ToSet(Set<Object> openIdMessage) {
        JSONObject jsonObject = new JSONObject();
        for (Object d : openIdMessage) {
            jsonObject = (JSONObject) d;
        }
        //遍历获取最后一条数据
        Map<String, Object> result_item = new HashedMap();
        String is_group_vip = String.valueOf(jsonObject.get("is_group_vip"));
        if ("Y".equals(is_group_vip)) {
            String sender_nick_name = String.valueOf(jsonObject.get("sender_nick_name"));
            result_item.put("message_content", sender_nick_name+": "+jsonObject.get("message_content"));
        } else {
            result_item.put("message_content", jsonObject.get("message_content"));
        }
        result_item.put("nick_name", "null".equals(String.valueOf(jsonObject.get("nick_name"))) ? "" : String.valueOf(jsonObject.get("nick_name")));
        result_item.put("head_img", jsonObject.get("head_img"));
        result_item.put("wx_id", jsonObject.get("wx_id"));
        result_item.put("vip_id", jsonObject.get("vip_id"));
        result_item.put("message_type", jsonObject.get("message_type"));
        result_item.put("message_date", jsonObject.get("message_date"));
        result_item.put("is_group_vip", "null".equals(is_group_vip) ? "N" : is_group_vip);
        result_item.put("count", openIdMessage.size() + "");
        return result_item;
    }


    /**
     * 获取会员聊天记录
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatMessage(DataRequest dataRequest) {

        try {
            // Moving queued Redis messages into vip_message_content first makes them appear in the
            // page below; any error there is only printed and the page is still read.
            update__message_read(dataRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        int page_size = data.getIntValue("page_size");
        int page_num = data.getIntValue("page_num");
        //逆序按照时间排
        BasicDBObject sort_obj = new BasicDBObject("message_date", -1);
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message_content");
        BasicDBList values = new BasicDBList();
        values.add(new BasicDBObject("user_id", user_id));
        values.add(new BasicDBObject("vip_id", vip_id));
        BasicDBObject query = new BasicDBObject();
        query.put("$and", values);
        // Zero-based paging: page_num 2 with page_size 20 skips 40 rows and returns up to 20.
        DBCursor dbCur = dbCollection.find(query).skip(page_num * page_size).limit(page_size).sort(sort_obj);
        log.info(dbCur.size());
        JSONObject jsonObject = new JSONObject();
        JSONArray messageList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            // The map is declared as Map<String,String>, but its values keep their stored types;
            // only _id is turned into a string id.
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            messageList.add(map);
        }
        jsonObject.put("message", messageList);
        return new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


    /**
     * 获取会员聊天记录
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatMessageV2(DataRequest dataRequest) {

        try {
            // Marks this conversation's history rows read through the is_read flag instead of
            // draining Redis; the page query that follows is the same as in chatMessage.
            update__message_readV2(dataRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        int page_size = data.getIntValue("page_size");
        int page_num = data.getIntValue("page_num");
        //逆序按照时间排
        BasicDBObject sort_obj = new BasicDBObject("message_date", -1);
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message_content");
        BasicDBList values = new BasicDBList();
        values.add(new BasicDBObject("user_id", user_id));
        values.add(new BasicDBObject("vip_id", vip_id));
        BasicDBObject query = new BasicDBObject();
        query.put("$and", values);
        DBCursor dbCur = dbCollection.find(query).skip(page_num * page_size).limit(page_size).sort(sort_obj);
        log.info(dbCur.size());
        JSONObject jsonObject = new JSONObject();
        JSONArray messageList = new JSONArray();
        while (dbCur.hasNext()) {
            DBObject object = dbCur.next();
            Map<String, String> map = object.toMap();
            Object id = map.get("_id");
            map.put("id", id.toString());
            map.remove("_id");
            messageList.add(map);
        }
        jsonObject.put("message", messageList);
        return new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }

    /**
     * 删除会员聊天记录
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse removeChatMessage(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        //根据消息ID删除消息
        String message_id = data.getString("message_id");
        DBCollection dbCollection = mongoTemplate.getCollection("vip_message_content");
        BasicDBObject query = new BasicDBObject();
        // A malformed message_id makes the ObjectId constructor throw, and it is not caught here,
        // so the caller gets an exception rather than the failure response.
        query.put("_id", new ObjectId(message_id));
        WriteResult writeResult = dbCollection.remove(query);
        // Success is decided by the removed count, so an id that matches nothing returns FAILED
        // with code -1.
        if (writeResult.getN() > 0) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "删除成功");
            return new DataResponse().setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
        } else {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", "删除失败");
            return new DataResponse().setStatus(Status.FAILED).setData(jsonObject).setCode("-1");
        }
    }

    /**
     * 查找聊天记录
     *
     * @param dataRequest
     * @return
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
        if (null == user) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        // Matches are limited to the account's current uin, so rows stored under another uin are
        // not searched.
        String u_uin = user.getUin();
        DBCollection collection = mongoTemplate.getCollection("vip_message_content");
        BasicDBObject basicDB = new BasicDBObject();
        BasicDBList basicDBList1 = new BasicDBList();
        basicDBList1.add(new BasicDBObject("user_id", user_id));
        basicDBList1.add(new BasicDBObject("u_uin", u_uin));
        // Pattern.quote makes the search text match literally and the i option makes it
        // case-insensitive; a null search text throws in Pattern.quote.
        basicDBList1.add(new BasicDBObject("message_content", new BasicDBObject("$regex", Pattern.quote(data.getString("message_content"))).append("$options", "i")));
        basicDB.put("$and", basicDBList1);
        //第一次去重
        BasicDBObject match_user = new BasicDBObject("$match", basicDB);//查询条件

        // Grouping by vip_id turns matching messages into distinct contacts, so skip and limit
        // page over contacts, not messages; with no $sort stage, the order of contacts on a page
        // is whatever the group stage emits.
        DBObject groupField = new BasicDBObject("_id", "$vip_id");
        DBObject group_user = new BasicDBObject("$group", groupField);
        BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
        BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
        AggregationOutput output_user = collection.aggregate(match_user, group_user, basicSkip, basicLimit);
        JSONArray jsonArray = new JSONArray();
        for (DBObject dbObject : output_user.results()) {
            BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;//把dbObject对象转换为basicObject对象
            String vip_id = basicDBObject1.getString("_id");
            BasicDBObject basicDBObject = new BasicDBObject();
            basicDBObject.put("vip_id", vip_id);
            // The per-contact lookup filters on vip_id and text only, not on user_id or uin.
            basicDBObject.put("message_content", new BasicDBObject("$regex", Pattern.quote(data.getString("message_content"))).append("$options", "i"));
            DBCursor dbCur = collection.find(basicDBObject);
            log.info(dbCur.size());
            JSONObject jsonObject = new JSONObject();
            JSONArray messageList = new JSONArray();
            while (dbCur.hasNext()) {
                DBObject object = dbCur.next();
                Map<String, String> map = object.toMap();
                Object id = map.get("_id");
                map.put("id", id.toString());
                map.remove("_id");
                messageList.add(map);
            }
            jsonObject.put("message", messageList);
            jsonObject.put("vip_id", vip_id);
            //添加查询条件
            Criteria criteria = new Criteria();
            criteria.and("user_id").is(user_id);
            criteria.and("vip_id").is(vip_id);
            Query query = new Query(criteria);
            Vip vip = mongoTemplate.findOne(query, Vip.class);
            // Contacts without a Vip for this user_id are skipped, so a page can hold fewer than
            // page_size entries.
            if (null == vip) {
                continue;
            }
            jsonObject.put("nick_name", vip.getNick_name());
            jsonObject.put("remark_name", kr.soltadex.common.util.StringUtils.checkString(vip.getRemark_name()));
            jsonArray.add(jsonObject);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", jsonArray);
        return dataResponse.setStatus(Status.SUCCESS).setData(jsonObject).setCode("0");
    }


    /**
     * 获取产品推荐列表
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse chatProductList(DataRequest dataRequest) {
        //根据user_id,vip_id,recommend_time 分组去重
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
            basicDBObject.put("vip_id", vip_id);
            log.info("--$match---" + basicDBObject);
            BasicDBObject match_user = new BasicDBObject("$match", basicDBObject);//查询条件
            // Groups recommendation rows by recommend_time; each distinct time becomes one entry
            // that lists its products.
            DBObject groupField = new BasicDBObject("_id", "$recommend_time");
            DBObject group_user = new BasicDBObject("$group", groupField);
            BasicDBObject basicSkip = new BasicDBObject("$skip", page_num * page_size);
            BasicDBObject basicLimit = new BasicDBObject("$limit", page_size);
            //排序
            BasicDBObject sort = new BasicDBObject();
            sort.put("_id", -1);
            BasicDBObject agg_sort = new BasicDBObject("$sort", sort);

            // Stages run match, group, sort, skip, limit in that order, so the grouped times are
            // sorted newest first before paging.
            AggregationOutput output_user = collection.aggregate(match_user, group_user, agg_sort, basicSkip, basicLimit);
            JSONArray jsonArray = new JSONArray();
            for (DBObject dbObject : output_user.results()) {
                BasicDBObject basicDBObject1 = (BasicDBObject) dbObject;//把dbObject对象转换为basicObject对象
                String recommend_time = basicDBObject1.getString("_id");
                //添加查询条件
                Criteria criteria = new Criteria();
                criteria.and("user_id").is(user_id);
                criteria.and("vip_id").is(vip_id);
                criteria.and("recommend_time").is(recommend_time);
                Query query = new Query(criteria);
                List<ProductMessage> productMessageList = mongoTemplate.find(query, ProductMessage.class);
                List<Product> product_list = new ArrayList<>();
                for (ProductMessage productMessage : productMessageList) {
                    Criteria criteria_product = new Criteria();
                    log.info("-getProduct_id---" + productMessage.getProduct_id());
                    // Rows without a product_id are skipped; a product_id that is not a valid
                    // ObjectId string throws, and the whole call returns the query-failed
                    // response.
                    if(null != productMessage.getProduct_id()){
                        criteria_product.and("_id").is(new ObjectId(productMessage.getProduct_id()));
                        Query query_p = new Query(criteria_product);
                        log.info("--criteria_product-----" + query_p);
                        Product product = mongoTemplate.findOne(query_p, Product.class);
                        // Products that no longer exist are left out of the list without an error.
                        if (null != product) {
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
        } catch (Exception e) {
            e.printStackTrace();
            return new DataResponse().setMsg("查询失败").setCode("-1").setStatus(Status.FAILED);
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 删除指定历史聊天列表
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse removeChatListItem(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String vip_id = data.getString("vip_id");
        String wx_id = data.getString("wx_id");
        DBCollection collection = mongoTemplate.getCollection("vip_message");
        BasicDBObject basicDBObject = new BasicDBObject();
        // The same BasicDBObject is reused: each pass overwrites user_id, so each remove targets
        // one related account's summary for this wx_id and vip_id.
        List<User> user = chooseStoreUser(user_id);
        for (User u : user) {
            basicDBObject.put("user_id", u.getUser_id());
            basicDBObject.put("wx_id", wx_id);
            basicDBObject.put("vip_id", vip_id);
            collection.remove(basicDBObject);
        }
        // The caller's own summary is removed last; if the caller is in the related list, it was
        // already deleted in the loop and this remove counts 0.
        basicDBObject.put("user_id", user_id);
        basicDBObject.put("wx_id", wx_id);
        basicDBObject.put("vip_id", vip_id);
        log.info("mongoTemplate" + basicDBObject + "" + collection.find(basicDBObject).size());
        WriteResult writeResult = collection.remove(basicDBObject);
        //删除redis
        if (writeResult.getN() == 0) {
            //查询方式
            Set<String> keys = redisClient.getRedisTemplate().keys("*@" + vip_id + "*");
            log.info("-删除redis-key---" + keys);
            if (keys.size() > 0) {
                for (String str : keys) {
                    log.info("--key---" + str);
                    redisClient.getRedisTemplate().opsForZSet().removeRangeByScore(str, 1, System.currentTimeMillis());
                }
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", "删除成功");
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 删除产品推荐列表
     *
     * @param dataRequest
     * @return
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
            // Removes every recommendation row for this user, contact and product; the message
            // reflects the removed count, but the status is SUCCESS either way.
            WriteResult writeResult = collection.remove(basicDBObject);
            if (writeResult.getN() > 0) {
                jsonObject.put("message", "删除成功");
            } else {
                jsonObject.put("message", "删除失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject.put("message", "删除失败");
            return new DataResponse().setData(jsonObject).setCode("-1").setStatus(Status.FAILED);
        }
        return new DataResponse().setData(jsonObject).setCode("0").setStatus(Status.SUCCESS);
    }

    /**
     * 修改redis消息为已读
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse readAllMessage(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        if (null == user_) {
            return new DataResponse().setCode("-1").setMsg("发送失败,未找到对应客服");
        }
        // The account must exist, because its uin is part of every Redis key scanned below.
        String u_uin = user_.getUin();

        Map<String, Set<Object>> mapList_vip_redis = new HashedMap();

        // Gathers the last seven days (i=6 to 0) of this account's Redis keys; as in chatList, a
        // later day's set replaces an earlier one for the same vip_id.
        for (int i = 6; i >= 0; i--) {
            String date = "";
            try {
                date = TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            } catch (Exception e) {
                continue;
            }
            String key_day = "m@" + user_id + "@" + u_uin + "@" + date;
            Set<String> mapList = redisClient.getRedisTemplate().keys("*" + key_day + "*");
            if (mapList.size() > 0) {
                for (String str : mapList) {
                    String vip_id = str.split("@")[4];
                    if (mapList_vip_redis.containsKey(vip_id)) {
                        Set<Object> resultSet = redisClient.getRedisTemplate().opsForZSet().rangeByScore(str, 0, System.currentTimeMillis());
                        mapList_vip_redis.put(vip_id, resultSet);
                    } else {
                        Set<Object> resultSet = redisClient.getRedisTemplate().opsForZSet().rangeByScore(str, 0, System.currentTimeMillis());
                        mapList_vip_redis.put(vip_id, resultSet);
                    }
                }
            }
        }
        // For each contact, the inner loop runs once per member and each pass reads vip_id from
        // the last member, so update__message_read is called that many times with the same vip_id;
        // errors are printed and the loop goes on.
        for (String key : mapList_vip_redis.keySet()) {
            Set<Object> openIdMessage = mapList_vip_redis.get(key);
            for (int i = 0; i < openIdMessage.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                for (Object d : openIdMessage) {
                    jsonObject = (JSONObject) d;
                }
                String vip_id = jsonObject.getString("vip_id");
                DataRequest dataRequest_message = new DataRequest();
                JSONObject object = new JSONObject();
                object.put("vip_id", vip_id);
                object.put("user_id", user_id);
                dataRequest_message.setData(object);
                try {
                    update__message_read(dataRequest_message);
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
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("user_id").is(user_id));
        // Marks every history row of this account as read in one updateMulti, for all contacts at
        // once.
        mongoTemplate.updateMulti(query,Update.update("is_read","Y"),VipMessageContent.class);
        JSONObject object = new JSONObject();
        object.put("message", "已读成功");
        return new DataResponse().setCode("0").setMsg("成功").setStatus(Status.SUCCESS).setData(object);
    }

    /**
     * 检验是否有消息未读
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse isMessageRead(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        query_.addCriteria(Criteria.where("is_read").is("N"));
        Boolean flag = false;
        // All unread rows for the account are loaded only to test whether any exist; flag Y means
        // at least one row has is_read N.
        List<VipMessageContent> contentList = mongoTemplate.find(query_, VipMessageContent.class);
        if (contentList.size() > 0) {
            flag = true;
        }
        JSONObject jsonObject = new JSONObject();
        if (flag) {
            jsonObject.put("flag", "Y");
            return new DataResponse().setStatus(Status.SUCCESS).setMsg("查询成功").setData(jsonObject);
        }
        jsonObject.put("flag", "N");
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("查询成功").setData(jsonObject);
    }

    /**
     * 检验是否有消息未读
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse isMessageReadV2(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        query_.addCriteria(Criteria.where("is_read").is("N"));
        Boolean flag = false;
        // Same check as isMessageRead, on the same collection and flag.
        List<VipMessageContent> contentList = mongoTemplate.find(query_, VipMessageContent.class);
        if (contentList.size() > 0) {
            flag = true;
        }
        JSONObject jsonObject = new JSONObject();
        if (flag) {
            jsonObject.put("flag", "Y");
            return new DataResponse().setStatus(Status.SUCCESS).setMsg("查询成功").setData(jsonObject);
        }
        jsonObject.put("flag", "N");
        return new DataResponse().setStatus(Status.SUCCESS).setMsg("查询成功").setData(jsonObject);
    }

    /**
     * 小程序消息发送接口
     *
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse miniChatToUser(DataRequest dataRequest) {
        return null;
    }


    /**
     * Moves one conversation's queued Redis messages into MongoDB: it collects members from the
     * last seven daily keys, saves each as a vip_message_content row, writes the newest as the
     * summary through insert_message_to_mongo, then trims the keys. The account must exist, or
     * getUin throws. Returns 1 when it finishes.
     */
    public int update__message_read(DataRequest db) throws Exception {
        String vip_id = db.getData().getString("vip_id");
        log.info("---------开始更新消息-----------" + vip_id);
        String user_id = db.getData().getString("user_id");
        Query query_ = new Query();
        query_.addCriteria(Criteria.where("user_id").is(user_id));
        User user_ = mongoTemplate.findOne(query_, User.class);
        String u_uin = user_.getUin();
        JSONArray message = new JSONArray();
        //待删除的key
        Set<Object> keys = new HashSet<>();
        // read_time is fixed before reading, so the trim below removes only members scored up to
        // this moment; messages queued while this runs stay for the next read.
        long read_time = System.currentTimeMillis();
        for (int i = 6; i >= 0; i--) {
            // Unlike the other day loops, an error while computing a date is not caught here and
            // ends the method.
            String date = TimeUtils.getTimeBefore(i, TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE_NO), TimeUtils.DATE_FORMAT_DATE_NO);
            String key = "m@" + user_id + "@" + u_uin + "@" + date + "@" + vip_id;
            try {
                Set<Object> zip = redisClient.getRedisTemplate().opsForZSet().rangeByScore(key, 0, read_time);
                // Every key is queued for trimming even when it is empty or could not be read;
                // trimming a missing key changes nothing.
                keys.add(key);
                if (null != zip && zip.size() > 0) {
                    message.addAll(zip);
                }
            } catch (Exception e) {
                log.error("读取redis消息失败" + key, e);
            }
        }
        log.info("------redis-结果-----" + message.size());
        if (message.size() > 0) {
            // Days are walked oldest first and each day's members come in ascending score order,
            // so the last element is the newest message.
            JSONObject last_message = message.getJSONObject(message.size() - 1);
            for (int i = 0; i < message.size(); i++) {
                JSONObject messageContent = message.getJSONObject(i);
                String message_type = messageContent.getString("message_type");
                String message_content = messageContent.getString("message_content");
                String message_direction = messageContent.getString("message_direction");
                String message_date = messageContent.getString("message_date");
                String wx_id = messageContent.getString("wx_id");
                // A missing group flag is stored as N; sender fields are kept only for group rows,
                // and sender_vip_id only when the sender is a known contact.
                String is_group_vip = null == messageContent.getString("is_group_vip")?"N":messageContent.getString("is_group_vip");
                //以下为群消息
                String sender_nick_name = messageContent.getString("sender_nick_name");
                String sender_wx_id = messageContent.getString("sender_wx_id");
                String sender_avatar = messageContent.getString("sender_avatar");
                String is_friend = messageContent.getString("is_friend");
                String sender_vip_id = messageContent.getString("sender_vip_id");
                Map<String, Object> map = new HashMap<>();
                map.put("user_id", user_id);
                map.put("message_direction", message_direction);
                map.put("vip_id", vip_id);
                map.put("wx_id", wx_id);
                map.put("u_uin", u_uin);
                map.put("is_group_vip", is_group_vip);
                map.put("message_type", message_type);
                map.put("message_content", message_content);
                map.put("message_date", message_date);
                //群消息

                map.put("is_friend", is_friend);
                if("Y".equals(is_group_vip)){
                    map.put("sender_nick_name", sender_nick_name);
                    map.put("sender_wx_id", sender_wx_id);
                    map.put("sender_avatar", sender_avatar);
                    if("Y".equals(is_friend)){
                        map.put("sender_vip_id", sender_vip_id);
                    }
                }
                //消息表
                mongoTemplate.save(map, "vip_message_content");
            }
            //歷史消息
            String nickname = last_message.getString("nick_name");
            String message_type = last_message.getString("message_type");
            String message_content = last_message.getString("message_content");
            String message_direction = last_message.getString("message_direction");
            String message_date = last_message.getString("message_date");
            String head_img = last_message.getString("head_img");
            String wx_id = last_message.getString("wx_id");
            // A missing flag reads as the text "null" through String.valueOf and is stored as N.
            String is_group_vip = "null".equals(String.valueOf(last_message.getString("is_group_vip"))) ? "N" : String.valueOf(last_message.getString("is_group_vip"));
            //以下为群消息
            String sender_nick_name = last_message.getString("sender_nick_name");
            String sender_wx_id = last_message.getString("sender_wx_id");
            String sender_avatar = last_message.getString("sender_avatar");
            // map is the match on user_id, vip_id and u_uin; new_map is the full summary, applied
            // with $set or saved when nothing matches.
            BasicDBObject map = new BasicDBObject();
            map.put("user_id", user_id);
            map.put("vip_id", vip_id);
            map.put("u_uin", u_uin);
            BasicDBObject new_map = new BasicDBObject();
            JSONObject last_message_content = new JSONObject();
            last_message_content.put("message_type", message_type);
            last_message_content.put("message_content", message_content);
            last_message_content.put("message_direction", message_direction);
            last_message_content.put("message_date", message_date);
            last_message_content.put("is_group_vip", is_group_vip);
            if("Y".equals(is_group_vip)){
                last_message_content.put("sender_nick_name", sender_nick_name);
                last_message_content.put("sender_wx_id", sender_wx_id);
                last_message_content.put("sender_avatar", sender_avatar);
            }
            new_map.put("nick_name", nickname);
            new_map.put("user_id", user_id);
            new_map.put("head_img", head_img);
            new_map.put("vip_id", vip_id);
            new_map.put("u_uin", u_uin);
            new_map.put("wx_id", wx_id);
            new_map.put("modified_date", message_date);
            new_map.put("last_message", last_message_content);
            insert_message_to_mongo(new_map, map, "vip_message");
        }
        log.info("-删除redis-key---" + keys);
        if (keys.size() > 0) {
            for (Object str : keys) {
                //删除
                log.info("--key---" + str);
                // Removes members scored from 1 to read_time, which covers every member queued
                // before read_time, since scores are epoch milliseconds.
                redisClient.getRedisTemplate().opsForZSet().removeRangeByScore(str.toString(), 1, read_time);
            }
        }
        return 1;
    }

    /**
     * Flags all history rows of one conversation (vip_id plus user_id) as read, leaves Redis
     * untouched, and returns 1.
     */
    public int update__message_readV2(DataRequest db) throws Exception{
        String vip_id = db.getData().getString("vip_id");
        log.info("---------开始更新消息-----------" + vip_id);
        String user_id = db.getData().getString("user_id");
        Query query = new Query();
        query.addCriteria(Criteria.where("vip_id").is(vip_id));
        query.addCriteria(Criteria.where("user_id").is(user_id));
        mongoTemplate.updateMulti(query,Update.update("is_read","Y"),VipMessageContent.class);
        return 1;
    }


    //插入数据库
    public int insert_message_to_mongo(BasicDBObject new_map, BasicDBObject query_map_param, String collection) {
        // Applies new_map with $set to every document matching query_map_param; when none match,
        // new_map is saved into vip_message by name, whatever collection was passed, and the only
        // caller passes vip_message.
        DBCollection dbCollection = mongoTemplate.getCollection(collection);
        //更新vip_message表 传过来的是更新的条件
        BasicDBObject update = new BasicDBObject();
        update.put("$set", new_map);
        WriteResult writeResult = dbCollection.updateMulti(query_map_param, update);
        // flag is the matched count returned to the caller; 0 means a new summary was inserted.
        int flag = writeResult.getN();
        if (flag == 0) {
            mongoTemplate.save(new_map, "vip_message");
        }
        log.info("更新" + flag);
        //更新到def_vip内
        DBCollection dbColl = mongoTemplate.getCollection("def_vip");
        // The cast requires last_message to be a JSONObject, as update__message_read builds it.
        JSONObject last_message = (JSONObject) new_map.get("last_message");
        BasicDBObject vip = new BasicDBObject();
        vip.put("last_message", last_message);
        BasicDBObject update_vip = new BasicDBObject();
        update_vip.put("$set", vip);
        // def_vip gets the same last_message for the same match; when no def_vip document matches,
        // one is created holding the ids, wx_id and last_message. query_map_param must hold
        // user_id, vip_id and u_uin, or toString throws.
        WriteResult writeResult_vip = dbColl.updateMulti(query_map_param, update_vip);
        if (writeResult_vip.getN() == 0) {
            //新增
            vip.put("user_id", query_map_param.get("user_id").toString());
            vip.put("vip_id", query_map_param.get("vip_id").toString());
            vip.put("wx_id", new_map.get("wx_id"));
            vip.put("u_uin", query_map_param.get("u_uin").toString());
            vip.put("last_message", last_message);
            mongoTemplate.save(vip, "def_vip");
        }
        return flag;
    }


}
