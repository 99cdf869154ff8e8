/*
 * Sends partner-style JSON to the /open/api endpoints and checks two kinds of effect. One is what
 * each push leaves in MongoDB, such as users, stores, orders and team material groups. The other
 * is what the application forwards to other services, read back from the request log of
 * StandIns.PLATFORM. Each test uses its own ids and corp codes because all tests share the
 * database behind WebTest's mongoTemplate. The helpers user and store build request bodies, doc
 * reads the first matching row, and lastTo returns the data of the newest request on a path, so an
 * assertion made right after a call checks what that call sent.
 */
package kr.soltadex.weitaokr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

import org.junit.Test;
import org.springframework.data.mongodb.core.query.Query;

import stubs.StandIns;
import stubs.StandInServer;

/**
 * J47: a partner's pushes of users, stores, materials, products and orders, and the bulk syncs, through /open/api;
 * then what those pushes refuse or merge.
 */
public class OpenApiTest extends WebTest {

    /**
     * A user push is stored and also enrolled in a team. Material and product pushes are passed on
     * to the data and product services with the partner's ids kept as offline ids.
     */
    @Test
    public void pushedUsersStoresMaterialsAndProductsAreKeptOrPassedOn() {
        // Besides the def_user row, CreateUser sends two team-service requests: a member apply for
        // this user and an accept-all with is_all "Y".
        JSONObject answer = call("/open/api/CreateUser", user("open-user-1", "13900000001", "C10055", "Lee"));
        assertEquals("处理成功", answer.getString("msg"));
        assertEquals("Lee", doc("def_user", "user_id", "open-user-1").get("user_name"));
        assertEquals("open-user-1", lastTo("team-service", "/team/membersApply").getString("user_id"));
        assertEquals("Y", lastTo("team-service", "/team/acceptMemberAllApply").getString("is_all"));

        assertEquals("0", call("/open/api/CreateStore", store("open-store-1", "C10055", "Myeongdong")).getString("code"));
        assertEquals("Myeongdong", doc("def_store", "store_id", "open-store-1").get("store_name"));

        // The first image carries skuno and product_name and the second only a URL. The forwarded
        // name for the first joins product name and skuno with two spaces: "coat" and "S1" become
        // "coat  S1".
        JSONArray images = new JSONArray().fluentAdd(new JSONObject().fluentPut("image_url", "a.jpg").fluentPut("skuno", "S1")
                .fluentPut("product_name", "coat")).fluentAdd(new JSONObject().fluentPut("image_url", "b.jpg"));
        call("/open/api/CreateMaterial", new JSONObject().fluentPut("material_id", "open-m-1").fluentPut("user_id", "open-user-1")
                .fluentPut("material_group_name", "spring").fluentPut("material_title", "new in").fluentPut("material_image_url", images));
        JSONObject material = lastTo("data-service", "/material/create");
        assertEquals("open-m-1", material.getString("material_offline_id"));
        assertEquals("coat  S1", material.getJSONArray("image_url").getJSONObject(0).getString("product_name"));
        assertEquals("Y", material.getString("is_cut"));
        // Nothing in this test seeds a group named "spring", so this row is one the material push
        // left behind. Its _id is what the forwarded material lists under material_group_id.
        DBObject group = doc("def_material_group", "material_group_name", "spring");
        assertEquals(group.get("_id").toString(), material.getJSONArray("material_group_id").getJSONObject(0).getString("material_group_id"));

        // The product push goes to /product/v2/create with product_id carried as
        // product_offline_id and the same name-plus-skuno joining as the material images.
        call("/open/api/CreateProduct", new JSONObject().fluentPut("product_id", "open-p-9").fluentPut("user_id", "open-user-1")
                .fluentPut("product_name", "coat").fluentPut("skuno", "S1"));
        JSONObject product = lastTo("product-service", "/product/v2/create");
        assertEquals("open-p-9", product.getString("product_offline_id"));
        assertEquals("coat  S1", product.getString("product_name"));
    }

    /**
     * Order lines name products by the partner's offline id. The stored order holds the internal
     * product_id, and a second push with the same order_no changes the stored payment state.
     */
    @Test
    public void pushedOrderIsAddedThenModified() {
        // Maps offline ids open-p-1 and open-p-2 to internal ids open-product-1 and open-product-2
        // for this order's owner.
        for (int i = 1; i <= 2; i++) {
            mongoTemplate.save(new JSONObject().fluentPut("product_id", "open-product-" + i).fluentPut("product_offline_id", "open-p-" + i)
                    .fluentPut("user_id", "open-user-2").fluentPut("product_name", "item " + i).fluentPut("product_price", 10.0), "def_product");
        }
        // The totals agree with the lines: 1 × 10 + 2 × 10 = 30, and 3 items in all.
        JSONObject order = new JSONObject().fluentPut("order_no", "OPEN-ORDER-1").fluentPut("user_id", "open-user-2")
                .fluentPut("order_vip", new JSONObject().fluentPut("vip_id", "open-vip-1").fluentPut("vip_name", "Kim"))
                .fluentPut("pay_info", new JSONObject().fluentPut("pay_status", "0").fluentPut("pay_way", "online"))
                .fluentPut("order_amount_pay", 30).fluentPut("order_amount", 30).fluentPut("order_freight", 0).fluentPut("order_num", 3)
                .fluentPut("productList", new JSONArray()
                        .fluentAdd(new JSONObject().fluentPut("product_id", "open-p-1").fluentPut("product_num", 1).fluentPut("product_price", 10))
                        .fluentAdd(new JSONObject().fluentPut("product_id", "open-p-2").fluentPut("product_num", 2).fluentPut("product_price", 10)));
        // Sends a copy made by a JSON round trip, leaving `order` itself to be edited at the
        // pay_info step and sent again.
        assertEquals("SUCCESS", call("/open/api/CreateOrder", JSON.parseObject(order.toJSONString())).getString("status"));
        DBObject stored = doc("def_order", "order_no", "OPEN-ORDER-1");
        // The stored row is a DBObject, so it is turned into JSON text and parsed back to read
        // productList as a JSONArray. The second line shows open-p-2 mapped to open-product-2.
        JSONArray products = JSON.parseObject(JSON.toJSONString(stored)).getJSONArray("productList");
        assertEquals("open-product-2", products.getJSONObject(1).getString("product_id"));
        // pay_status, sent inside pay_info, is kept at the top level of the stored order.
        assertEquals("0", stored.get("pay_status"));

        // Same order_no with pay_status "1": the row found by order_no afterwards reads "1".
        order.getJSONObject("pay_info").put("pay_status", "1");
        assertEquals("SUCCESS", call("/open/api/CreateOrder", order).getString("status"));
        assertEquals("1", doc("def_order", "order_no", "OPEN-ORDER-1").get("pay_status"));
    }

    /**
     * The two bulk syncs take an empty body and work from the rule rows in the synchronization
     * collections, publishing a corp's products and materials to each team named there.
     * batchApplyTeam then applies every active user of a corp to its team.
     */
    @Test
    public void bulkSyncsPublishTheCorpsProductsAndMaterialsToTheTeam() {
        // Both rule collections are emptied so that only the rules saved below drive the syncs.
        mongoTemplate.remove(new Query(), "def_product_synchronization");
        mongoTemplate.remove(new Query(), "def_material_synchronization");
        for (int i = 1; i <= 2; i++) {
            mongoTemplate.save(new JSONObject().fluentPut("product_id", "open-sync-product-" + i).fluentPut("corp_code", "C-OPEN-SYNC")
                    .fluentPut("is_active", "Y"), "def_product");
            mongoTemplate.save(new JSONObject().fluentPut("user_id", "open-sync-user-" + i).fluentPut("user_name", "guide " + i)
                    .fluentPut("corp_code", "C-OPEN-SYNC").fluentPut("is_active", "Y"), "def_user");
        }
        JSONObject sync = new JSONObject().fluentPut("corp_code", "C-OPEN-SYNC").fluentPut("team_id", "open-team-1")
                .fluentPut("user_id", "open-sync-user-1").fluentPut("is_team_child", "Y").fluentPut("is_active", "Y");
        // A second product rule for the same corp that differs only in team_id. The product sync
        // must publish once per rule.
        JSONObject secondTeam = JSON.parseObject(sync.toJSONString()).fluentPut("team_id", "open-team-2");
        mongoTemplate.save(sync, "def_product_synchronization");
        mongoTemplate.save(secondTeam, "def_product_synchronization");
        assertEquals("SUCCESS", call("/open/api/SysnchronProduct", new JSONObject()).getString("status"));
        // Both active products of corp C-OPEN-SYNC go into one publishV2 request.
        assertEquals(2, lastTo("product-service", "/teamProduct/publishV2").getJSONArray("product_ids").size());
        // The last two batch publishes match the two rules in the order they were saved:
        // open-team-1, then open-team-2.
        List<StandInServer.Request> published = StandIns.PLATFORM.receivedOn("/teamProduct/batchPublishTeamProduct");
        assertEquals("open-team-1", published.get(published.size() - 2).json().getJSONObject("data").getString("parent_team_id"));
        assertEquals("open-team-2", published.get(published.size() - 1).json().getJSONObject("data").getString("parent_team_id"));

        mongoTemplate.save(new JSONObject().fluentPut("corp_code", "C-OPEN-SYNC").fluentPut("is_active", "Y")
                .fluentPut("material_group_name", "open sync group").fluentPut("level", 1), "def_material_group");
        // The group's generated _id is read back so the materials below can reference it.
        String group = doc("def_material_group", "material_group_name", "open sync group").get("_id").toString();
        for (int i = 1; i <= 2; i++) {
            mongoTemplate.save(new JSONObject().fluentPut("material_id", "open-sync-m-" + i).fluentPut("material_name", "look " + i)
                    .fluentPut("user_id", "open-sync-user-1").fluentPut("created_date", "2024-01-0" + i).fluentPut("is_active", "Y")
                    .fluentPut("material_group_id", new JSONArray().fluentAdd(new JSONObject().fluentPut("material_group_id", group))), "def_material");
        }
        // Only the open-team-1 rule is saved for materials.
        mongoTemplate.save(sync, "def_material_synchronization");
        assertEquals("0", call("/open/api/SysnchronMaterial", new JSONObject()).getString("code"));
        // The team group takes the corp group's name, and its material_count is 2, one for each
        // material that references the group.
        DBObject teamGroup = doc("def_team_material_group", "name", "open sync group");
        assertEquals(2, teamGroup.get("material_count"));
        assertEquals("open-team-1", lastTo("data-service", "/teamMaterial/batchSetTeamMaterial").getString("parent_team_id"));

        // The last two member applies cover both active users of the corp: open-sync-user-1, then
        // open-sync-user-2.
        call("/open/api/batchApplyTeam", new JSONObject().fluentPut("corp_code", "C-OPEN-SYNC"));
        List<StandInServer.Request> applies = StandIns.PLATFORM.receivedOn("/team/membersApply");
        assertEquals("open-sync-user-2", applies.get(applies.size() - 1).json().getJSONObject("data").getString("user_id"));
        assertEquals("open-sync-user-1", applies.get(applies.size() - 2).json().getJSONObject("data").getString("user_id"));
    }

    /**
     * A phone already used in another corp blocks a user push. A repeated user or store in the
     * same corp updates the row. A product push without product_id is refused before anything is
     * sent, and a known offline id turns the push into a modify.
     */
    @Test
    public void userStoreAndProductPushesRefuseOrMerge() {
        call("/open/api/CreateUser", user("open-user-3", "13900000003", "C-OPEN-A", "Park"));
        // Same phone as open-user-3 but corp C-OPEN-B: the push is refused with a message and
        // nothing is stored for open-user-4.
        JSONObject other = call("/open/api/CreateUser", user("open-user-4", "13900000003", "C-OPEN-B", "Choi"));
        assertEquals("其他企业有该员工，暂不同步", other.getString("msg"));
        assertNull(doc("def_user", "user_id", "open-user-4"));
        // The same user in the same corp again, with a new name; the row found by phone now
        // carries "Park Jr".
        call("/open/api/CreateUser", user("open-user-3", "13900000003", "C-OPEN-A", "Park Jr"));
        assertEquals("Park Jr", doc("def_user", "phone", "13900000003").get("user_name"));

        // Three pushes of store id open-store-2, two in corp A and one in corp B, leave 2 rows.
        // Store rows are told apart by store_id together with corp_code, and the second corp A
        // push renames its row.
        call("/open/api/CreateStore", store("open-store-2", "C-OPEN-A", "Gangnam"));
        call("/open/api/CreateStore", store("open-store-2", "C-OPEN-A", "Gangnam 2"));
        call("/open/api/CreateStore", store("open-store-2", "C-OPEN-B", "Busan"));
        assertEquals(2, mongoTemplate.getCollection("def_store").count(new BasicDBObject("store_id", "open-store-2")));
        assertEquals("Gangnam 2", mongoTemplate.getCollection("def_store")
                .findOne(new BasicDBObject("store_id", "open-store-2").append("corp_code", "C-OPEN-A")).get("store_name"));

        // Counts product-service requests first, so the equality after the refused push shows it
        // forwarded nothing.
        int sent = StandIns.PLATFORM.received("product-service").size();
        JSONObject refused = call("/open/api/CreateProduct", new JSONObject().fluentPut("user_id", "open-user-3").fluentPut("product_name", "hat"));
        assertEquals("-1", refused.getString("code"));
        assertEquals(sent, StandIns.PLATFORM.received("product-service").size());
        // With open-p-7 already known as open-product-7, the next push goes to /product/mod/v2
        // with the internal id rather than to create.
        mongoTemplate.save(new JSONObject().fluentPut("product_id", "open-product-7").fluentPut("product_offline_id", "open-p-7")
                .fluentPut("user_id", "open-user-3"), "def_product");
        call("/open/api/CreateProduct", new JSONObject().fluentPut("product_id", "open-p-7").fluentPut("user_id", "open-user-3"));
        assertEquals("open-product-7", lastTo("product-service", "/product/mod/v2").getString("id"));
    }

    private static JSONObject user(String user_id, String phone, String corp_code, String name) {
        return new JSONObject().fluentPut("user_id", user_id).fluentPut("phone", phone).fluentPut("corp_code", corp_code)
                .fluentPut("user_name", name).fluentPut("is_active", "Y");
    }

    private static JSONObject store(String store_id, String corp_code, String name) {
        return new JSONObject().fluentPut("store_id", store_id).fluentPut("corp_code", corp_code).fluentPut("store_name", name);
    }

    /**
     * Returns the first row whose key equals the value, or null when none matches; the
     * refused-user check relies on that null.
     */
    private DBObject doc(String collection, String key, Object value) {
        return mongoTemplate.getCollection(collection).findOne(new BasicDBObject(key, value));
    }

    /** The data of the last request a service got on a path. */
    private static JSONObject lastTo(String service, String path) {
        // Walks the log from its end so the newest request on the path wins over older ones from
        // earlier tests.
        List<StandInServer.Request> got = StandIns.PLATFORM.received(service);
        for (int i = got.size() - 1; i >= 0; i--) {
            if (got.get(i).path.equals(path)) {
                return got.get(i).json().getJSONObject("data");
            }
        }
        // Fails the test with the service and path named rather than letting a caller dereference
        // a missing request.
        throw new AssertionError(service + " got nothing on " + path);
    }
}
