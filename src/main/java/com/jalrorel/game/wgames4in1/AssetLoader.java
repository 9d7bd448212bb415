/*
 * Opens an Android asset as a stream and, on request, decodes it in memory with a key chosen by
 * asset name from the shared cipher object. It then returns a new stream over the decoded bytes.
 * The key and the cipher are static and shared by every call, so setCipher must run before a
 * decoding open2 for the key lookup to work.
 */
package com.jalrorel.game.wgames4in1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 加载 asset 资源，可选地进行解密
 */
public abstract class AssetLoader extends BaseScreen {

    private static byte[] key = {0, 0, 0, 0, 0, 0, 0, 0}; // placeholder
    private static BaseView cipher = null;

    public static InputStream open2(String name, boolean decrypt) throws IOException {
        InputStream input = AppCtrl.activity.getAssets().open(name);
        if (decrypt) {
            try {
                // 按文件名获取 key
                key = cipher.selectBytes(name);
            } catch(Exception ignore) {}
            // If the key lookup throws, key keeps the value it already had. A null key makes open2
            // return null instead of a stream.
            if (key != null) {
                int kpos = 0;
                ByteArrayOutputStream output = new ByteArrayOutputStream(input.available());

                int code;
                // 逐字节解码
                while ((code = input.read()) != -1) {
                    // 将输入(密文)与 key 组合
                    output.write(cipher.xorDiff((byte) (code & 0xFF), key[kpos]));
                    // The key index wraps around, so asset byte n is combined with key[n %
                    // key.length]. With an 8-byte key, for example, byte 9 uses key[1].
                    if (kpos + 1 < key.length) {
                        kpos++;
                    } else {
                        kpos = 0;
                    }
                }

                input.close();
                for (int i = 3; i < 6; i++) {
                    key[i] = key[i + 1];
                }
                input = BaseView.wrapStream(new ByteArrayInputStream(output.toByteArray()));
                output = null;
            } else input = null;
        }
        return input;
    }

    public static Object setCipher(Object algorithm)
    {
        return cipher = (BaseView)algorithm;
    }

    /**
     * 获取 asset 的 key
     * @return byte[]
     */
    public static Object getKey() {
        return key;
    }

    public static Object getCipher() {
        return cipher;
    }
}
