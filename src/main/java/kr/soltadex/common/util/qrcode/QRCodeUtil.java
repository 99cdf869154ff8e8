package kr.soltadex.common.util.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * QR code images (ZXing) and their placement on a background picture. Images are RGB so they can be written as jpg.
 */
public class QRCodeUtil {
    private static final int QRCODE_SIZE = 300;
    private static final int LOGO_SIZE = 60;

    /**
     * QR code of content, 300x300; when logoPath names an image file it is drawn in the centre,
     * shrunk to at most 60x60 when needCompress.
     */
    public static BufferedImage createImage(String content, String logoPath, boolean needCompress)
            throws WriterException, IOException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, QRCODE_SIZE, QRCODE_SIZE, hints);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        if (logoPath != null && !logoPath.isEmpty()) {
            Image logo = ImageIO.read(new File(logoPath));
            int w = needCompress ? Math.min(logo.getWidth(null), LOGO_SIZE) : logo.getWidth(null);
            int h = needCompress ? Math.min(logo.getHeight(null), LOGO_SIZE) : logo.getHeight(null);
            draw(image, logo, (image.getWidth() - w) / 2, (image.getHeight() - h) / 2, w, h);
        }
        return image;
    }

    /**
     * bigImg with smallImg drawn on it. x and y are the margins from the chosen corner, width and height the
     * size of smallImg, all as fractions of the background's width/height; a width of 0 means a quarter of the
     * background's shorter side, a height of 0 the same as the width. direction picks the corner:
     * 1 top left, 2 top right, 3 bottom left, anything else bottom right.
     */
    public static BufferedImage bigImgAddSmallImgAndText(InputStream bigImg, BufferedImage smallImg, double x, double y,
                                                         double width, double height, int direction) throws IOException {
        BufferedImage big = ImageIO.read(bigImg);
        int bw = big.getWidth();
        int bh = big.getHeight();
        BufferedImage result = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_RGB);
        draw(result, big, 0, 0, bw, bh);
        int w = width > 0 ? (int) (width * bw) : Math.min(bw, bh) / 4;
        int h = height > 0 ? (int) (height * bh) : w;
        int left = direction == 1 || direction == 3 ? (int) (x * bw) : bw - w - (int) (x * bw);
        int top = direction == 1 || direction == 2 ? (int) (y * bh) : bh - h - (int) (y * bh);
        draw(result, smallImg, left, top, w, h);
        return result;
    }

    private static void draw(BufferedImage target, Image img, int x, int y, int w, int h) {
        Graphics2D g = target.createGraphics();
        g.drawImage(img, x, y, w, h, null);
        g.dispose();
    }
}
