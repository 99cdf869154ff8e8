package stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the JNBY brand API (network.jnby.url) that NetWorkCommon's Jnby* methods call: goods lookup,
 * order creation, the open-api calls behind /dm (memberQuery, addMemberId, addShoppingCart), member lookup and
 * QR codes. Members (by openId, card number derived from it), orders and cart lines are kept in memory.
 */
public class BrandApiStandIn extends StandInServer {

    /** Members by openId: {openId, unionid, cardNo, nickName, thirdImgUrl, empId}. */
    public final Map<String, JSONObject> members = new LinkedHashMap<>();
    /** Created orders by outOrderid. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Cart lines by id: {memberCardNo, skuCode, num}. */
    public final Map<String, JSONObject> cart = new LinkedHashMap<>();
    private int next;

    @Override
    protected synchronized byte[] answer(Request request) {
        JSONObject in = request.json();
        switch (request.path) {
            case "/goods/query":
                String sku = in.getString("skuNo");
                JSONArray goods = new JSONArray();
                if (sku != null) {
                    goods.add(new JSONObject().fluentPut("SKUID", sku).fluentPut("BARCODE", sku).fluentPut("GOODSID", "G" + sku));
                }
                return text(new JSONObject().fluentPut("error", "1000").fluentPut("errMsg", "").fluentPut("data", goods));
            case "/order/create":
                JSONArray items = in.getJSONArray("orderItems");
                if (items == null || items.isEmpty()) {
                    return text(new JSONObject().fluentPut("ret", "0").fluentPut("errMsg", "no order items"));
                }
                String orderId = "JO" + ++next;
                orders.put(orderId, in);
                return text(new JSONObject().fluentPut("ret", "1").fluentPut("errMsg", "").fluentPut("outOrderid", orderId));
            case "/dm":
                return dm(in.getString("apiUrl"), in.getJSONObject("apiParam"));
            case "/vip/query":
                JSONObject member = members.get(in.getString("openId"));
                return text(new JSONObject().fluentPut("error", member != null ? "1000" : "1001")
                        .fluentPut("errMsg", member != null ? "" : "member not found")
                        .fluentPut("data", member != null ? new JSONArray().fluentAdd(member) : new JSONArray()));
            case "/qrcode":
                return text(new JSONObject().fluentPut("qrcodeUrl", "qrcode/" + in.getString("hash") + "/" + in.getString("user_id")
                        + "?jumpUrl=" + in.getString("jumpUrl")));
            case "/qrcode/stream":
                return text(new JSONObject().fluentPut("qrcodeStream",
                        Base64.getEncoder().encodeToString(in.getString("jumpUrl").getBytes(StandardCharsets.UTF_8))));
            default:
                return null;
        }
    }

    /** One open-api call; the answer sits in data.<name>_response, name taken from apiUrl. */
    private byte[] dm(String apiUrl, JSONObject param) {
        String name = apiUrl.substring(apiUrl.lastIndexOf('/') + 1).replace(".json", "");
        JSONObject response = new JSONObject();
        String openId = param.getString("openId");
        switch (name) {
            case "memberQuery":
                JSONObject member = members.get(openId);
                response.put("result", member != null ? "1" : "0");
                response.put("memberInfo", member);
                break;
            case "addMemberId":
                if (members.containsKey(openId)) {
                    response.put("result", "14004");
                } else {
                    members.put(openId, new JSONObject().fluentPut("openId", openId).fluentPut("unionid", param.getString("unionid"))
                            .fluentPut("cardNo", "JC" + Integer.toUnsignedString(openId.hashCode()))
                            .fluentPut("nickName", param.getString("nickName")).fluentPut("thirdImgUrl", param.getString("headImgUrl"))
                            .fluentPut("empId", param.getString("empId")));
                    response.put("result", "1");
                }
                break;
            case "addShoppingCart":
                String cardNo = param.getString("memberCardNo");
                if (members.values().stream().noneMatch(m -> m.getString("cardNo").equals(cardNo))) {
                    response.put("result", "0");
                    break;
                }
                StringBuilder ids = new StringBuilder();
                for (Object line : param.getJSONArray("proList")) {
                    String id = "C" + ++next;
                    cart.put(id, ((JSONObject) line).fluentPut("memberCardNo", cardNo));
                    ids.append(ids.length() > 0 ? "," : "").append(id);
                }
                response.put("result", "1");
                response.put("data", ids.toString());
                break;
            default:
                return null;
        }
        return text(new JSONObject().fluentPut("error", "1000").fluentPut("errMsg", "")
                .fluentPut("data", new JSONObject().fluentPut(name + "_response", response)));
    }
}
