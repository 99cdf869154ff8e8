/*
 * Answers POSTed requests on twelve local ports, 18101 upward, one per platform service name, with
 * a success envelope that echoes the request's data. Before it answers, remember() copies some
 * fields of team-, data- and ui-service requests into the shared stored map. Later lookups of
 * grade, child teams, payment account and activity info read from that map, so a test must make
 * the storing call first. Tiny URLs and OAuth codes are kept in the same map, and WeChat Pay
 * callbacks get a fixed XML reply.
 */
package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the platform's other services that the Feign clients (kr.soltadex.business.common.feignclient) and
 * the agents (kr.soltadex.business.common.agent) call, one port each (SERVICES, the ribbon.listOfServers ports).
 * Each call is a DataRequest POSTed to the path; the answer is {id, status:"SUCCESS", code:"0", msg:"ok", data} with
 * the request's data echoed, plus, on the paths whose callers read particular fields (gaps/remote.md §1-§2), those
 * fields computed from the request and from what earlier calls stored (see {@link #stored}). The personal-WeChat
 * login state and contacts of /wxAuth/* are the bot stand-in's; mini-program code images go to the web stand-in.
 * WeChat Pay callbacks (/payCallback/**, and /weixinOrder/refundCallback when XML is accepted) get WeChat's XML reply.
 */
public class PlatformStandIn extends StandInServer {

    /** The services by port. */
    public static final Map<Integer, String> SERVICES = new LinkedHashMap<>();

    static {
        String[] names = {"coupon-service", "data-service", "message-service", "order-service", "product-service",
                "team-service", "tinyurl-service", "ui-service", "wechat-service", "weixinpay-service",
                "activity-service", "wingmix-service"};
        for (int i = 0; i < names.length; i++) {
            SERVICES.put(18101 + i, names[i]);
        }
    }

    /**
     * What earlier calls stored, by key: "team/{team_id}" {name, parent_team_id} and "grade/{team_id}/{user_id}"
     * {grade_id} from team-service calls, "account/{team_id}" {payment_account_id} from data-service calls,
     * "activity/{activity_id}" {rest_start_time, rest_end_time, can_use_coupon} from ui-service calls,
     * "tiny/{code}" {org_url} from /tinyUrl/generate and "code/{code}" {scope} from getAuhtorizeUrl. Tests may add to it.
     */
    public final Map<String, JSONObject> stored = new ConcurrentHashMap<>();

    private final ThreadLocal<String> accept = new ThreadLocal<>();

    public void start() throws IOException {
        start(SERVICES.keySet().stream().mapToInt(Integer::intValue).toArray());
    }

    /** The requests one service (e.g. "team-service") received, oldest first. */
    public List<Request> received(String service) {
        List<Request> list = new ArrayList<>();
        for (Request request : received) {
            if (service.equals(SERVICES.get(request.port))) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        accept.set(exchange.getRequestHeaders().getFirst("Accept"));
        super.handle(exchange);
    }

    @Override
    protected byte[] answer(Request request) throws Exception {
        String path = request.path;
        if (path.startsWith("/payCallback/") || path.equals("/weixinOrder/refundCallback")
                && String.valueOf(accept.get()).contains("xml")) {
            return text("<xml><return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg></xml>");
        }
        JSONObject in = request.body.isEmpty() ? new JSONObject() : request.json();
        JSONObject data = in.getJSONObject("data") == null ? new JSONObject() : in.getJSONObject("data");
        remember(SERVICES.get(request.port), data);
        JSONObject out = new JSONObject();
        out.putAll(data);
        String team = data.getString("team_id");
        String key = path.startsWith("/wechat/public/fans/") && !path.endsWith("/getScopeInfo") ? "/wechat/public/fans/" : path;
        switch (key) {
            case "/team/getTeamMemberGrade":
                String grade = stored("grade/" + team + "/" + data.getString("user_id")).getString("grade_id");
                out.put("grade_id", grade == null ? "" : grade);
                break;
            case "/team/getChildTeams":
                List<String> teams = "N".equals(data.getString("is_contains_self")) ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(team));
                teams.addAll(children(team, "Y".equals(data.getString("is_all_child"))));
                out.put("list", teams);
                break;
            case "/team/queryTeamByIdWithNothing":
                out.put("message", new JSONObject().fluentPut("team_id", team).fluentPut("name", "").fluentPutAll(stored("team/" + team)));
                break;
            case "/paymentAccount/getHierarchyPaymentAccount":
                out.putAll(stored("account/" + team));
                break;
            case "/teamProduct/getTeamSkuPrice":
                JSONObject teamProduct = data.getJSONObject("team_product");
                String price = teamProduct == null ? null : teamProduct.getString("product_price");
                out.put("team_sku_price", price == null ? "0" : price);
                break;
            case "/activity/calculateProducts":
                for (Object o : out.getJSONArray("productInfo")) {
                    JSONObject item = (JSONObject) o;
                    item.putIfAbsent("num", item.get("product_num"));
                    item.putIfAbsent("product_num", item.get("num"));
                    item.put("productsDiscountAmount", item.getDoubleValue("product_price") * item.getDoubleValue("num"));
                }
                out.fluentPut("activityInfo", new JSONArray()).fluentPut("activity_ids", new JSONArray())
                        .fluentPut("activityRuleInfo", new JSONArray()).fluentPut("discountAmount", 0)
                        .fluentPut("is_birthday_discount", "N").fluentPut("vipDiscount", "");
                break;
            case "/management/activity/mob/getActivityById":
                out.put("info", new JSONObject().fluentPut("activity_id", data.getString("activity_id"))
                        .fluentPut("rest_start_time", "").fluentPut("rest_end_time", "").fluentPut("can_use_coupon", "Y")
                        .fluentPutAll(stored("activity/" + data.getString("activity_id"))));
                break;
            case "/tinyUrl/generate":
                String tiny = Integer.toHexString(String.valueOf(data.getString("url")).hashCode());
                stored.put("tiny/" + tiny, new JSONObject().fluentPut("org_url", data.getString("url")));
                out.put("tiny_url", "/s/" + tiny);
                break;
            case "/tinyUrl/getOrgUrl":
                String tinyUrl = String.valueOf(data.getString("tiny_url"));
                JSONObject org = stored.get("tiny/" + tinyUrl.substring(tinyUrl.lastIndexOf('/') + 1));
                if (org == null) {
                    return failed(in, "unknown tiny_url " + tinyUrl);
                }
                out.putAll(org);
                break;
            // The returned URL is the redirect target with a code already appended. With WeChat
            // OAuth, the URL instead leads to WeChat's consent page, and the code reaches the
            // redirect only after the user agrees.
            case "/wechat/public/authorize/getAuhtorizeUrl":
                JSONObject post = data.getJSONObject("post_param") == null ? new JSONObject() : data.getJSONObject("post_param");
                String code = UUID.randomUUID().toString().replace("-", "");
                stored.put("code/" + code, new JSONObject().fluentPut("scope", post.getString("scope")));
                String back = post.getString("redirect_url") != null ? post.getString("redirect_url") : post.getString("url");
                out.put("authorize_url", back + (back.contains("?") ? "&" : "?") + "code=" + code + "&state="
                        + (post.getString("state") == null ? "" : post.getString("state"))
                        + (post.getString("app_id") == null ? "" : "&appid=" + post.getString("app_id")));
                break;
            case "/wechat/public/fans/":
                JSONObject authorized = stored.get("code/" + data.getString("code"));
                if (authorized == null) {
                    return failed(in, "invalid code " + data.getString("code"));
                }
                String openid = "openid-" + data.getString("code");
                out.put("message", new JSONObject().fluentPut("openid", openid).fluentPut("access_token", "token-" + data.getString("code"))
                        .fluentPut("scope", authorized.getString("scope")).fluentPut("unionid", "union-" + openid));
                break;
            case "/wechat/public/fans/getScopeInfo":
                out.fluentPut("unionid", "union-" + data.getString("openid")).fluentPut("nickname", "nick-" + data.getString("openid"))
                        .fluentPut("headimgurl", "head/" + data.getString("openid") + ".jpg");
                break;
            case "/wxAuth/getState":
                BotStandIn.User user = StandIns.BOT.users.get(data.getString("user_id"));
                out.put("message", user != null && user.online ? "online" : "offline");
                break;
            case "/wxAuth/getContactList":
                BotStandIn.User owner = StandIns.BOT.users.get(data.getString("user_id"));
                out.put("message", owner == null ? new JSONArray() : new JSONArray().fluentAddAll(owner.contacts.values()));
                break;
            case "/wechat/mini/getWXACode":
            case "/wechat/mini/getWXACodeUnlimitV2":
                out.put("qr_base64", Base64.getEncoder().encodeToString(qrCode(data)));
                break;
            case "/wechat/mini/getWXACodeUnlimitImage":
                String image = "wxacode/" + data.getString("mini_appid") + "/" + data.getString("scene_param") + ".png";
                StandIns.WEB.put(image, qrCode(data));
                out.put("url", image);
                break;
            case "/live/getLivingInfo":
                out.fluentPut("theme", "live " + data.getString("livingid")).fluentPut("living_start", System.currentTimeMillis() / 1000);
                break;
            default:
        }
        return text(ok(in.getString("id"), out));
    }

    /** The DataResponse envelope of a successful answer. */
    static JSONObject ok(String id, JSONObject data) {
        return new JSONObject().fluentPut("id", id).fluentPut("status", "SUCCESS").fluentPut("code", "0")
                .fluentPut("msg", "ok").fluentPut("data", data);
    }

    private static byte[] failed(JSONObject in, String msg) {
        return text(new JSONObject().fluentPut("id", in.getString("id")).fluentPut("status", "FAILED")
                .fluentPut("code", "-1").fluentPut("msg", msg).fluentPut("data", new JSONObject()));
    }

    /** Keeps the fields of a request's data that later calls answer from. */
    private void remember(String service, JSONObject data) {
        String team = data.getString("team_id");
        if ("team-service".equals(service) && team != null) {
            keep("team/" + team, data, "name", "parent_team_id");
            keep("grade/" + team + "/" + data.getString("user_id"), data, "grade_id");
        } else if ("data-service".equals(service) && team != null) {
            keep("account/" + team, data, "payment_account_id");
        } else if ("ui-service".equals(service) && data.getString("activity_id") != null) {
            keep("activity/" + data.getString("activity_id"), data, "rest_start_time", "rest_end_time", "can_use_coupon");
        }
    }

    private void keep(String key, JSONObject data, String... fields) {
        for (String field : fields) {
            if (data.containsKey(field)) {
                stored.computeIfAbsent(key, k -> new JSONObject()).put(field, data.get(field));
            }
        }
    }

    private JSONObject stored(String key) {
        return stored.getOrDefault(key, new JSONObject());
    }

    /** The teams stored with this parent, and with all their descendants when all is set. */
    private List<String> children(String team, boolean all) {
        List<String> list = new ArrayList<>();
        stored.forEach((key, value) -> {
            if (key.startsWith("team/") && team.equals(value.getString("parent_team_id"))) {
                list.add(key.substring(5));
                if (all) {
                    list.addAll(children(key.substring(5), true));
                }
            }
        });
        return list;
    }

    /** A QR code PNG of the mini-program page and its scene. */
    private static byte[] qrCode(JSONObject data) throws Exception {
        // Encodes the page and scene as a plain 200x200 QR code. WeChat's mini-program codes are a
        // different image format that ordinary QR readers cannot read.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        String content = data.getString("page") + "?scene=" + data.getString("scene_param");
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200), "png", png);
        return png.toByteArray();
    }
}
