/*
 * Declares the chat and message operations, each mapping one DataRequest to one DataResponse. Five
 * of them come in pairs, a base method and a V2 method with the same signature, so callers choose
 * the version by method name. The interface itself does not say how the two methods of a pair
 * differ.
 */
package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface MessageService {
    DataResponse chatToVip(DataRequest request);
    DataResponse chatToVipV2(DataRequest request);
    DataResponse chatToUser(DataRequest request);
    DataResponse chatList(DataRequest request);
    DataResponse chatListV2(DataRequest request);
    DataResponse chatMessage(DataRequest request);
    DataResponse chatMessageV2(DataRequest request);
    DataResponse removeChatMessage(DataRequest request);
    DataResponse searchMessageContent(DataRequest request);
    DataResponse chatProductList(DataRequest request);
    DataResponse removeChatListItem(DataRequest request);
    DataResponse removeChatProduct(DataRequest request);
    DataResponse readAllMessage(DataRequest request);
    DataResponse readAllMessageV2(DataRequest request);
    DataResponse isMessageRead(DataRequest request);
    DataResponse isMessageReadV2(DataRequest request);
    DataResponse miniChatToUser(DataRequest request);
}
