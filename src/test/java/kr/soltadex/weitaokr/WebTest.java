package kr.soltadex.weitaokr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URI;

import kr.soltadex.common.util.MD5Util;

import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;

import stubs.MongoStandIn;
import stubs.StandIns;

/**
 * One Spring context for all tests, on a random port, against the stand-ins of stubs/ and the machine's Redis.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = SoltaDexApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WebTest {

    static {
        int mongoPort = new MongoStandIn().start("127.0.0.1", 0);
        System.setProperty("spring.data.mongodb.uri", "mongodb://127.0.0.1:" + mongoPort + "/weitaokr");
        try {
            StandIns.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected MongoTemplate mongoTemplate;

    /** A request envelope signed as MyFilter checks it. */
    protected static JSONObject signed(JSONObject data) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        JSONObject request = new JSONObject();
        request.put("access_key", "test");
        request.put("timestamp", timestamp);
        request.put("sign", MD5Util.getMD5Str32("test" + "YOUR_SIGN_SECRET" + timestamp).toUpperCase());
        request.put("id", "t" + timestamp);
        request.put("data", data);
        return request;
    }

    /** Posts a body as JSON and parses the JSON answer. */
    protected JSONObject post(String path, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        String text = body instanceof String ? (String) body : JSON.toJSONString(body);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(text, headers), String.class));
    }

    protected JSONObject call(String path, JSONObject data) {
        return post(path, signed(data));
    }

    /** What a GET of an absolute URL answers, the URL sent as it is (not encoded again). */
    protected byte[] fetch(String url) {
        return rest.getRestTemplate().getForObject(URI.create(url), byte[].class);
    }
}
