/*
 * Declares three job operations, removeJob, addJob and modify, each taking a fastjson JSONObject
 * and returning an int.
 */
package kr.soltadex.weitaokr.service;

import com.alibaba.fastjson.JSONObject;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface JobService {
    int removeJob(JSONObject jsonObject);

    int addJob(JSONObject jsonObject);

    int modify(JSONObject jsonObject);
}
