/*
 * Declares nine push and notification operations, each taking a DataRequest and returning a
 * DataResponse. Names such as notificationPush, xingePushNotice and notificationAliPush come in
 * notification and message forms, and the interface declares no shared state or call order between
 * them.
 */
package kr.soltadex.weitaokr.service;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;

@Component
public interface PushService {

    public DataResponse notificationPush(DataRequest request);
    public DataResponse xingePushNotice(DataRequest request);
    public DataResponse xingePushMessage(DataRequest request);
    public DataResponse messagePush(DataRequest request);
    public DataResponse notificationAliPush(DataRequest request);
    public DataResponse messageAliPush(DataRequest request);
    public DataResponse message(DataRequest request);
    public DataResponse notification(DataRequest request);
    public DataResponse notificationToApp(DataRequest request);

}
