package kr.soltadex.weitaokr.controller.pay;

import com.alibaba.fastjson.JSONObject;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.soltadex.business.common.feignclient.WeixinPayService;
import kr.soltadex.common.util.IpAdrressUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.XML;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 微信支付
 */
@Api(value = "支付", description = "支付服务", tags = "payService")
@RestController
@RefreshScope
public class PayController {

    private static final Logger log = LogManager.getLogger(PayController.class);

    /**
     * Client for the payment service; every endpoint below ends in one getData or getStringData
     * call on it.
     */
    @Autowired
    WeixinPayService weixinPayService;

    /**
     * 微信下单
     */
    @ApiOperation(value = "下单", notes = "测试参数<br>" +
            "{<br>\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"name\": \"团队名称\"<br>" +
            "}<br>}")
    @RequestMapping(value = "/weixinOrder/unifiedOrder", method = RequestMethod.POST)
    public DataResponse unifiedOrder(@RequestBody DataRequest request) {
        // Fixed downstream path; the DataRequest Spring bound from the JSON body is forwarded
        // unchanged.
        String real_path = "/weixinOrder/unifiedOrder";
        return weixinPayService.getData(real_path, request);
    }

    /**
     * 微信退款
     */
    @ApiOperation(value = "退款", notes = "测试参数{\n" +
            "\t\"id\": \"string\",\n" +
            "\t\"method\": \"string\",\n" +
            "\t\"sign\": \"string\",\n" +
            "\t\"source\": \"WHALE\",\n" +
            "\t\"timestamp\": \"string\",\n" +
            "\t\"access_key\": \"string\",\n" +
            "\t\"data\": {\n" +
            "\t\t\"order_id\": \"5b64084fca2d3c4fb51a8e4c\",\n" +
            "\t\t\"out_refund_no\": \"5b64084fca2d3c4fb51a8e4c--45a5\",\n" +
            "\t\t\"refund_fee\": \"0.1\"\n" +
            "\t\n" +
            "\t}\n" +
            "}")
    @RequestMapping(value = "/weixinOrder/refund", method = RequestMethod.POST)
    public DataResponse refund(@RequestBody DataRequest request) {
        // Same pass-through as unifiedOrder; per the Swagger sample, data carries order_id,
        // out_refund_no and refund_fee, none of which this method reads.
        String real_path = "/weixinOrder/refund";
        return weixinPayService.getData(real_path, request);
    }


    /**
     * Receives a payment or refund notification as raw XML and answers the notifier in XML; a
     * notification that holds req_info goes to the refund-callback path instead of the
     * pay-callback path.
     */
    @ResponseBody
    @RequestMapping(value = "/weixinOrder/payCallback", method = RequestMethod.POST)
    public String weixinorder(HttpServletRequest request, HttpServletResponse response) {
        // Default target, replaced below when the notification turns out to be a refund.
        String real_path = "/weixinOrder/payCallback";
        String weixin_paycallback_str = null;
        InputStream inputStream = null;
        String charset = request.getCharacterEncoding();
        // With no declared encoding, the body is decoded as ISO-8859-1, which turns each byte into
        // exactly one char.
        charset = charset == null ? "iso8859-1" : charset;
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            byte[] buf = new byte[2048];
            bis = new BufferedInputStream(inputStream);
            int len = 0;
            // Copies the whole body into memory until read returns -1; if every read fills the
            // buffer, a 5000-byte body takes reads of 2048, 2048 and 904 bytes.
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            inputStream.close();
            weixin_paycallback_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            e.printStackTrace();
            // A read failure is answered with an empty string, not with the FAILED XML.
            return "";
        }
        log.info("rv:" + weixin_paycallback_str);
        // Every reply has the form
        // <xml><return_code>…</return_code><return_msg>…</return_msg></xml> with CDATA values;
        // each exit below appends the closing tag before returning.
        StringBuffer result_sb = new StringBuffer("<xml>");
        // When StringUtils.isNull reports the body as null, FAILED is returned without calling the
        // service.
        if (StringUtils.isNull(weixin_paycallback_str)) {
            log.error("param can not be null");
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        // The XML body is converted to a JSONObject; a null or empty result is also answered with
        // FAILED before any service call.
        JSONObject weixinpay_callback_param = XML.toJSONObject(weixin_paycallback_str);
        log.info("----weixinpay_callback_param------" + weixinpay_callback_param);
        if (weixinpay_callback_param == null || weixinpay_callback_param.isEmpty()) {
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        // The converted notification becomes the data of a fresh DataRequest, with no envelope
        // fields set.
        DataRequest data_request = new DataRequest();
        data_request.setData(weixinpay_callback_param);
        // Refunds are recognised only by a req_info key in the converted object: a body with
        // req_info goes to /weixinOrder/refundCallback, one without it stays on
        // /weixinOrder/payCallback.
        if (weixinpay_callback_param.containsKey("req_info")) {
            real_path = "/weixinOrder/refundCallback";
        }
        DataResponse data_response = null;
        try {
            // Any exception from the call is logged and leaves data_response null, so it ends in
            // the FAILED reply below instead of escaping the method.
            data_response = weixinPayService.getData(real_path, data_request);
        } catch (Exception e) {
            log.error("call paysuccess callback error:" + e.getLocalizedMessage(), e);
        }
        // FAILED is sent when there is no response or its status equals Status.FAILED; any other
        // status counts as handled.
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("dispose weixin pay callback error");
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        // Only this path sends SUCCESS with message OK.
        result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>");
        result_sb.append("</xml>");
        return result_sb.toString();
    }


    /**
     * Same read, convert and reply steps as weixinorder, but every notification is sent to the
     * refund-callback path, whether or not it holds req_info.
     */
    @ResponseBody
    @RequestMapping(value = "/weixinOrder/refundCallback", method = RequestMethod.POST)
    public String refundorder(HttpServletRequest request, HttpServletResponse response) {
        String real_path = "/weixinOrder/refundCallback";
        String weixin_paycallback_str = null;
        InputStream inputStream = null;
        String charset = request.getCharacterEncoding();
        charset = charset == null ? "iso8859-1" : charset;
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            byte[] buf = new byte[2048];
            bis = new BufferedInputStream(inputStream);
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            inputStream.close();
            weixin_paycallback_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            e.printStackTrace();
            return "";
        }
        log.info("rv:" + weixin_paycallback_str);
        StringBuffer result_sb = new StringBuffer("<xml>");
        if (StringUtils.isNull(weixin_paycallback_str)) {
            log.error("param can not be null");
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        JSONObject weixinpay_callback_param = XML.toJSONObject(weixin_paycallback_str);
        log.info("----weixinpay_callback_param------" + weixinpay_callback_param);
        if (weixinpay_callback_param == null || weixinpay_callback_param.isEmpty()) {
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        DataRequest data_request = new DataRequest();
        data_request.setData(weixinpay_callback_param);
        // This call has no try/catch, so an exception from the service leaves the method instead
        // of producing the FAILED XML.
        DataResponse data_response = weixinPayService.getData(real_path, data_request);
        if (data_response == null || Status.FAILED.equals(data_response.getStatus())) {
            log.error("dispose weixin pay callback error");
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        result_sb.append("<return_code><![CDATA[SUCCESS]]></return_code><return_msg><![CDATA[OK]]></return_msg>");
        result_sb.append("</xml>");
        return result_sb.toString();
    }


    @ResponseBody
    @RequestMapping(value = "/payCallback/**", method = RequestMethod.POST)
    public String payCallBack(HttpServletRequest request, HttpServletResponse response) {
        // The incoming request's servlet path is reused as the downstream path, so each sub-path
        // under /payCallback reaches its matching service route.
        String real_path = request.getServletPath();
        String weixin_paycallback_str = null;
        InputStream inputStream = null;
        String charset = request.getCharacterEncoding();
        charset = charset == null ? "iso8859-1" : charset;
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            byte[] buf = new byte[2048];
            bis = new BufferedInputStream(inputStream);
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            inputStream.close();
            weixin_paycallback_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            e.printStackTrace();
            return "";
        }
        log.info("rv:" + weixin_paycallback_str);
        StringBuffer result_sb = new StringBuffer("<xml>");
        if (StringUtils.isNull(weixin_paycallback_str)) {
            log.error("param can not be null");
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        JSONObject weixinpay_callback_param = XML.toJSONObject(weixin_paycallback_str);
        log.info("----weixinpay_callback_param------" + weixinpay_callback_param);
        if (weixinpay_callback_param == null || weixinpay_callback_param.isEmpty()) {
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        DataRequest data_request = new DataRequest();
        data_request.setData(weixinpay_callback_param);
        if (weixinpay_callback_param.containsKey("req_info")) {
            real_path = "/weixinOrder/refundCallback";
        }
        // getStringData returns the service's reply as text, and no status is checked on it.
        String data_response = weixinPayService.getStringData(real_path, data_request);
        // Only a reply that StringUtils.isNull reports as null turns into the locally built FAILED
        // XML.
        if (StringUtils.isNull(data_response)) {
            log.error("dispose weixin pay callback error");
            result_sb.append("<return_code><![CDATA[FAILED]]></return_code><return_msg><![CDATA[FAILED]]></return_msg>");
            result_sb.append("</xml>");
            return result_sb.toString();
        }
        // Returned verbatim, so the downstream service writes the XML that the notifier receives.
        return data_response;
    }


    @ApiOperation(value = "支付", notes = "测试参数<br>" +
            "{<br>\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"name\": \"团队名称\"<br>" +
            "}<br>}")
    @RequestMapping(value = "/pay/**", method = RequestMethod.POST)
    public DataResponse pay(HttpServletRequest request, HttpServletResponse response) {
        // The servlet path is both logged and used unchanged as the downstream path.
        String real_path = request.getServletPath();
        log.error("real_path:" + real_path);
        InputStream inputStream = null;
        String weixin_paycallback_str = null;
        String charset = request.getCharacterEncoding();
        charset = charset == null ? "iso8859-1" : charset;
        try {
            inputStream = request.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = null;
            byte[] buf = new byte[2048];
            bis = new BufferedInputStream(inputStream);
            int len = 0;
            while ((len = bis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            inputStream.close();
            weixin_paycallback_str = baos.toString(charset);
        } catch (IOException e) {
            log.error("error:" + e.getLocalizedMessage(), e);
            e.printStackTrace();
            // A read failure yields a FAILED DataResponse with code "-1" instead of an exception.
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("支付失败");
        }
        log.info("param:" + weixin_paycallback_str);
        // Unlike the callbacks, this body is parsed as JSON, not XML.
        JSONObject param = JSONObject.parseObject(weixin_paycallback_str);

        // Only the data object is forwarded, so id, sign, timestamp and the other envelope fields
        // are dropped; a body that parses to null or has no data object gets FAILED with code
        // "-1".
        param = param == null ? null : param.getJSONObject("data");
        if (param == null) {
            return new DataResponse().setStatus(Status.FAILED).setCode("-1").setMsg("支付失败");
        }
        // The client address from IpAdrressUtil is stored as "ip" in data, replacing any ip value
        // the caller sent.
        String ip = IpAdrressUtil.getIpAddr(request);
        param.put("ip", ip);

        DataRequest data_request = new DataRequest();
        data_request.setData(param);
        // The service's DataResponse goes back to the caller unchanged.
        return weixinPayService.getData(real_path, data_request);
    }
}
