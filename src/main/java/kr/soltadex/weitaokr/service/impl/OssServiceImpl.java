/*
 * Moves files between callers and blob storage through BlobClient, and builds their URLs through
 * OssClient or a CDN URL-auth helper. create downloads a web URL into memory and uploads it,
 * remove deletes a blob, and query only builds a URL. input uploads a multipart file into a
 * container taken from the first path segment and returns a signed URL. readStream is the shared
 * step that buffers a whole stream into a byte array, while the remaining helpers turn a
 * MultipartFile into a local File.
 */
package kr.soltadex.weitaokr.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.common.util.AliCDNUrlAuth;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.oss.BlobClient;
import kr.soltadex.starter.util.oss.OssClient;
import kr.soltadex.weitaokr.service.OssService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Service
public class OssServiceImpl implements OssService {

    private static final Logger log = LogManager.getLogger(OssServiceImpl.class);
    @Autowired
    OssClient ossClient;
    @Qualifier("blobClient")
    @Autowired
    BlobClient blobClient;

    @Autowired
    AliCDNUrlAuth aliCDNUrlAuth;

    /**
     * This base domain is prefixed to the encoded path before it is signed in input.
     */
    @Value("${blob.domain}")
    String OSS_DOMAIN;

    /**
     * @param dataRequest url 文件URL
     *                    name 文件名
     *                    dir 文件目录
     * @return
     */
    @Override
    public DataResponse create(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String url = data.getString("url");
        String name = data.getString("name");
        String dir = data.getString("dir");
        try {
            // Only http and https are accepted. Other schemes are rejected before any connection
            // opens and end in the failure response.
            URL source = new URL(url);
            if (!"http".equals(source.getProtocol()) && !"https".equals(source.getProtocol())) {
                throw new IllegalArgumentException("not a web url");
            }
            // The whole resource is buffered in memory before upload. dir is passed as the
            // container and name as the blob name.
            blobClient.uploadBytesToBlob(dir, name, readStream(source.openStream()));
        } catch (Exception e) {
            log.error("oss create " + url + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("上传失败");
        }
        JSONObject jsonObject = new JSONObject();
        // The URL is built only after a successful upload, from the same name and dir.
        jsonObject.put("url", ossClient.getImgUrl(name, dir));
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("上传成功").setData(jsonObject);
    }

    /**
     * @param dataRequest name 存取的文件名
     *                    dir 存取文件的目录
     * @return
     */
    @Override
    public DataResponse remove(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String dir = data.getString("dir");
        String name = data.getString("name");
        try {
            // Any exception from deleteBlob yields the failure response, and success carries no
            // data.
            blobClient.deleteBlob(dir, name);
        } catch (Exception e) {
            log.error("oss remove " + dir + "/" + name + " error:" + e.getLocalizedMessage(), e);
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("删除失败");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * OSS上产的文件的URL
     *
     * @param dataRequest name 存取的文件名
     *                    dir 存取文件的目录
     * @return
     */
    @Override
    public DataResponse query(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();

        String dir = data.getString("dir");
        String name = data.getString("name");
        JSONObject jsonObject = new JSONObject();
        // The URL is built from name and dir alone, without checking that the blob exists.
        jsonObject.put("url", ossClient.getImgUrl(name, dir));
        return dataResponse.setMsg("s").setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
    }

    public static File multipartFileToFile(MultipartFile file) throws Exception {

        File toFile = null;
        // A file of size 0 or less yields null instead of a File.
        if (file.equals("") || file.getSize() <= 0) {
            file = null;
        } else {
            InputStream ins = null;
            ins = file.getInputStream();
            // getName() keeps only the last path component of the client-supplied name, and the
            // file is created relative to the process working directory.
            toFile = new File(new File(file.getOriginalFilename()).getName());
            inputStreamToFile(ins, toFile);
            ins.close();
        }
        return toFile;
    }

    //将输入流写入文件
    private static void inputStreamToFile(InputStream ins, File file) {
        // Copies in 8 KB chunks and also closes the input stream, so callers must not reuse it.
        // I/O errors surface as an unchecked RuntimeException.
        try (OutputStream os = new FileOutputStream(file)) {
            int bytesRead = 0;
            byte[] buffer = new byte[8192];
            while ((bytesRead = ins.read(buffer, 0, 8192)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            os.close();
            ins.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The extension including the dot, e.g. ".xlsx" from "a.b.xlsx", becomes the temp-file suffix.
     * With no dot the suffix is null, and createTempFile then uses ".tmp".
     */
    public File multipartFileToFileV2(MultipartFile multipartFile) {

        // 获取文件名
        String fileName = multipartFile.getOriginalFilename();
        // 获取文件后缀
        String prefix = fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf(".")) : null;
        File excelFile = null;
        try {
            // 用uuid作为文件名，防止生成的临时文件重复
            excelFile = File.createTempFile(UUID.randomUUID().toString(), prefix);
            // MultipartFile to File
            multipartFile.transferTo(excelFile);
        } catch (Exception e) {
            log.error("===========" + fileName + "文件=================" + "转换异常");
            throw new RuntimeException(e);
        }
        return excelFile;
    }


    /**
     * Reads the entire stream into memory in 1 KB reads and closes the input even on error, so
     * memory use grows with the full stream size.
     */
    public static byte[] readStream(InputStream imagePath) throws Exception {
        log.info("----转byte--");
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024]; // buffer大小
        int len = 0;
        try {
            while (-1 != (len = imagePath.read(buffer))) {
                outStream.write(buffer, 0 , len);
            }
        } finally {
            imagePath.close();
        }
        outStream.close();
        return outStream.toByteArray();
    }

    /**
     * 文件输入OSS
     *
     * @param request file_name 文件名
     *                dir_path  目录路径
     * @param file
     * @return
     */
    @Override
    public DataResponse input(HttpServletRequest request, @RequestParam(value = "file", required = false) MultipartFile file) {
        DataResponse dataResponse = new DataResponse();
        try (InputStream is = file.getInputStream()) {
            // file_name is lowercased, and dir_path is also lowercased with underscores turned
            // into hyphens. A missing parameter throws and ends in the failure response.
            String file_name = request.getParameter("file_name").toLowerCase();
            String dir_path = request.getParameter("dir_path").replace("_", "-").toLowerCase();
            String[] strings = dir_path.split("/");
            int length = strings.length;

            log.info("===oss input file ===file_name:" + file_name + " dir_path:" + dir_path + " " + file.getOriginalFilename());
            // Example: dir_path "img_A/b/" becomes "img-a/b/", and split gives ["img-a","b"], so
            // the container is img-a and blobName is "b/". With file_name "x.png" the blob path is
            // "b/x.png".
            String containerName = strings[0];
            StringBuilder blobName = new StringBuilder();
            for (int i = 1; i < length; i++) {
                blobName.append(strings[i]).append("/");
            }
            String path = blobName + file_name;
            log.info("---path----" + path + "---" + containerName);
            blobClient.uploadBytesToBlob(containerName, path, readStream(is));
            // The single-argument URLEncoder.encode uses the platform default charset. %2F is
            // restored to "/" so the path keeps its separators before it is signed against
            // OSS_DOMAIN.
            String url = URLEncoder.encode(dir_path + file_name).replace("%2F", "/");
            url = aliCDNUrlAuth.getAuthURLA(OSS_DOMAIN + "/" + url);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("auth_url", url);
            jsonObject.put("src_url", dir_path + file_name);
            // auth_url is the signed URL, and src_url is the unsigned path starting with the
            // container.
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("上传成功").setData(jsonObject);
        } catch (Exception e) {
            // A null file also lands here, since the parameter is optional and getInputStream on
            // null throws inside the try.
            e.printStackTrace();
            return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("上传失败");
        }
    }
}
