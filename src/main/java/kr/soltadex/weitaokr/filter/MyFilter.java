/*
 * Servlet filter on every path that checks a request signature before letting a request through.
 * init fills the shared static whitelist; doFilter wraps the request to read its body, logs the
 * caller, and passes the request on if the body starts with "<xml" or its context-relative path
 * fully matches a whitelist pattern. Any other request needs a JSON body whose sign equals the
 * uppercase MD5 of access_key, secret and timestamp; failures get a FAILED JSON error and the
 * chain stops.
 */
package kr.soltadex.weitaokr.filter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.common.util.MD5Util;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.weitaokr.BodyReaderHttpServletRequestWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@WebFilter(urlPatterns = "/*", filterName = "myFilter")
public class MyFilter implements Filter {
    private static final Logger log = LogManager.getLogger(MyFilter.class);

    /**
     * Static, so all instances share it; it stays empty until init runs, and a repeated init
     * appends duplicates, which leave matching unchanged.
     */
    protected static List<Pattern> patterns = new ArrayList<>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // isInclude uses matches(), so each pattern must cover the whole path: "/swagger.+" needs
        // at least one character after /swagger, and ".*\.css" admits any path ending in .css.
        Pattern pattern = Pattern.compile("/swagger.+");
        patterns.add(pattern);
        //登录接口
        pattern = Pattern.compile("/login");
        patterns.add(pattern);
        pattern = Pattern.compile("/express/updateOrderTrace");
        patterns.add(pattern);

        pattern = Pattern.compile("/webjars.+");
        patterns.add(pattern);
        pattern = Pattern.compile("/v2.+");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.css");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.html");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.js");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.png");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.txt");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.ttf");
        patterns.add(pattern);
        pattern = Pattern.compile(".*\\.woff2?");
        patterns.add(pattern);

        pattern = Pattern.compile("/null.*");
        patterns.add(pattern);
        pattern = Pattern.compile("/bus/refresh");
        patterns.add(pattern);
        pattern = Pattern.compile("/refresh");
        patterns.add(pattern);

        pattern = Pattern.compile("/wechat.+");
        patterns.add(pattern);

        //短链跳转不过滤
        pattern = Pattern.compile("/s/.+");
        // Lets TinyUrlController's GET /s/{path} visits through, since they are plain browser
        // requests with no signed body; /tinyUrl/ paths are not listed and stay signed.
        patterns.add(pattern);
        pattern = Pattern.compile("/sale/queryCorpSale/.+");
        patterns.add(pattern);

        //web接口添加不过滤
        pattern = Pattern.compile("/web.+");
        patterns.add(pattern);
        pattern = Pattern.compile("/oss.+");
        patterns.add(pattern);

        //支付回调
        pattern = Pattern.compile("/payCallback/.+");
        patterns.add(pattern);

        //下单
        pattern = Pattern.compile("/order/getUrl");
        patterns.add(pattern);

        //聊天
        pattern = Pattern.compile("/message/miniChatToUser");
        patterns.add(pattern);

        //健康检查
        pattern = Pattern.compile("/health/check");
        patterns.add(pattern);
    }

    @Override
    public void doFilter(ServletRequest servletRequest
            , ServletResponse servletResponse
            , FilterChain chain) throws IOException, ServletException {
        DataResponse webDataResponse = new DataResponse();

        // The body is read from this wrapper below, and every branch that continues hands the
        // wrapper, not the original request, down the chain.
        BodyReaderHttpServletRequestWrapper requestWrapper = new BodyReaderHttpServletRequestWrapper((HttpServletRequest) servletRequest);

        HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;

        StringBuilder sb = new StringBuilder();
        sb.append("\nip: " + StringUtils.getIpAddress(httpRequest, "127.0.0.1") + "\n");
        sb.append("路径: " + httpRequest.getRequestURL() + "\n");
        try {
            sb.append("contenttype:" + servletRequest.getContentType() + "\n");
        } catch (Exception e) {
            log.error("get content type error:" + e.getLocalizedMessage(), e);
        }
        sb.append("method: " + httpRequest.getMethod() + "\n");

        // Set before any branch so the JSON error bodies printed below go out as UTF-8 JSON.
        httpResponse.setCharacterEncoding("utf-8");
        httpResponse.setContentType("application/json; charset=utf-8");

        String body_str = requestWrapper.getBody();
        log.info("post param:" + sb.toString() + body_str);
        log.info("get param:" + httpRequest.getQueryString());


        // Bodies starting with "<xml" skip both the whitelist and the signature check; the test is
        // exact and case-sensitive, so leading whitespace or "<XML" falls through to the JSON
        // checks.
        if (StringUtils.isNotNull(body_str) && body_str.startsWith("<xml")) {
            chain.doFilter(requestWrapper, httpResponse);
            return;
        }

        // Strips the context path: with context /app and URI /app/s/abc, url becomes /s/abc, which
        // matches "/s/.+".
        String url = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
        if (url.startsWith("/") && url.length() > 1) {
            url = url.substring(0);
        }

        boolean include = isInclude(url);
        if (include) {
            //白名单路径不过滤
            chain.doFilter(requestWrapper, httpResponse);
        } else {
            JSONObject jsonObject = JSON.parseObject(body_str);
            if (null == jsonObject) {
                // Each rejection prints the JSON error and returns without calling the chain, so
                // no controller runs; the id echoes the request attribute "id", which
                // String.valueOf renders as "null" when it is unset.
                webDataResponse.setCode("-1").setId(String.valueOf(httpRequest.getAttribute("id"))).setMsg("请求参数为空").setStatus(Status.FAILED);
                httpResponse.getWriter().print(webDataResponse.toJSONObject());
            } else {
                // Keys are checked in the order access_key, timestamp, sign, and only the first
                // missing one is reported; a key present with a null value passes this check.
                if (!jsonObject.containsKey("access_key")) {
                    webDataResponse.setCode("-1").setId(String.valueOf(httpRequest.getAttribute("id"))).setMsg("access_key不存在").setStatus(Status.FAILED);
                    httpResponse.getWriter().print(webDataResponse.toJSONObject());
                } else if (!jsonObject.containsKey("timestamp")) {
                    webDataResponse.setCode("-1").setId(String.valueOf(httpRequest.getAttribute("id"))).setMsg("timestamp不存在").setStatus(Status.FAILED);
                    httpResponse.getWriter().print(webDataResponse.toJSONObject());
                } else if (!jsonObject.containsKey("sign")) {
                    webDataResponse.setCode("-1").setId(String.valueOf(httpRequest.getAttribute("id"))).setMsg("sign不存在").setStatus(Status.FAILED);
                    httpResponse.getWriter().print(webDataResponse.toJSONObject());
                } else {
                    String timestamp = jsonObject.getString("timestamp");
                    String access_key = jsonObject.getString("access_key");
                    // A null sign becomes the empty string, so it is rejected by the comparison
                    // below rather than throwing on toUpperCase.
                    String sign = null == jsonObject.getString("sign") ? "" : jsonObject.getString("sign");

                    String secret = "YOUR_SIGN_SECRET";
                    // The digest input is access_key, secret and timestamp joined with no
                    // separator, and a null access_key or timestamp joins as the text "null"; the
                    // caller's sign is uppercased before comparing, so lowercase hex is accepted.
                    String sign_new = MD5Util.getMD5Str32(access_key + secret + timestamp).toUpperCase();

                    //判断签名是否一致
                    if (!sign.toUpperCase().equals(sign_new)) {
                        webDataResponse.setCode("-1").setId(String.valueOf(httpRequest.getAttribute("id"))).setMsg("sign不正确").setStatus(Status.FAILED);
                        httpResponse.getWriter().print(webDataResponse.toJSONObject());
                    } else {
                        chain.doFilter(requestWrapper, servletResponse);
                    }
                }
            }
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Returns true at the first pattern that matches the whole url; with an empty list nothing is
     * whitelisted.
     */
    private boolean isInclude(String url) {
        Matcher matcher;
        for (Pattern pattern : patterns) {
            matcher = pattern.matcher(url);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }
}
