/*
 * Declares thirty-six vip operations, each taking one DataRequest and returning one DataResponse,
 * with no caching or shared state declared on them.
 */
package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface VipService {
    DataResponse add(DataRequest request);
    DataResponse checkVip(DataRequest request);
	DataResponse mod(DataRequest request);
    DataResponse del(DataRequest request);
    DataResponse searchVipByOpenId(DataRequest request);
    DataResponse queryVipParam(DataRequest request);
    DataResponse queryList(DataRequest request);
    DataResponse searchBirthVip(DataRequest request);
    DataResponse vipDetail(DataRequest request);
    DataResponse vipOrder(DataRequest request);
    DataResponse vipRemind(DataRequest request);
    /**
     * These are the label operations vipLabel, vipLabelCreate and vipLabelRemove; parentLabelGroup
     * and labelList are declared further down.
     */
    DataResponse vipLabel(DataRequest request);
    DataResponse vipLabelCreate(DataRequest request);
    DataResponse vipLabelRemove(DataRequest request);
    /**
     * The group operations run from vipGroupCreate to vipGroupList here, and vipGroupDelete and
     * VipGroupOperate are declared later.
     */
    DataResponse vipGroupCreate(DataRequest request);
    DataResponse vipAddGroup(DataRequest request);
    DataResponse vipGroup(DataRequest request);
    DataResponse vipGroupLevelMod(DataRequest request);
    DataResponse vipGroupList(DataRequest request);
    DataResponse vipCouponList(DataRequest request);
    DataResponse newVip(DataRequest request);
    DataResponse birthdayVip(DataRequest request);
    DataResponse consumeVip(DataRequest request);
    DataResponse searchVip(DataRequest request);
    DataResponse vipGroupDelete(DataRequest request);
    DataResponse vipSearchPro(DataRequest request);
    DataResponse recentConsumeVip(DataRequest request);
    /**
     * VipGroupOperate and JnbyVipQuery start with an upper-case letter, so implementations and
     * callers must use that exact spelling.
     */
    DataResponse VipGroupOperate(DataRequest request);
    DataResponse isVip(DataRequest request);
    DataResponse bingVip(DataRequest request);
    DataResponse JnbyVipQuery(DataRequest request);
    /**
     * syncContacts also appears on UserService with the same signature, but the two are separate
     * contracts implemented independently.
     */
    DataResponse syncContacts(DataRequest request);
    DataResponse bingUser(DataRequest request);
    DataResponse parentLabelGroup(DataRequest request);
    DataResponse labelList(DataRequest request);
    DataResponse vipBehavior(DataRequest request);

}
