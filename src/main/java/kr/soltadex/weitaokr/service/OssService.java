/*
 * Declares create, remove, query and input operations. The first three take a DataRequest, while
 * input takes the servlet request and a MultipartFile annotated as an optional request part named
 * file.
 */
package kr.soltadex.weitaokr.service;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Component
public interface OssService {

    DataResponse create(DataRequest request);
    DataResponse remove(DataRequest request);
    DataResponse query(DataRequest request);
    DataResponse input(HttpServletRequest request, @RequestParam(value="file", required=false) MultipartFile file);
}
