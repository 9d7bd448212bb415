/*
 * Zip entry copied from the SignedZipFile entry named by that file's resource 2. It keeps the file
 * so getCrcAndClose can return the entry's CRC-32 and then close it.
 */
package com.jalrorel.game.wgames4in1;

import java.util.zip.ZipEntry;

final class ZipEntryHandle extends ZipEntry {

    private SignedZipFile zipFile;

    /**
     * Constructor.
     * 
     * @param zipStream
     *        Zip file.
     */
    ZipEntryHandle(SignedZipFile zipStream) {
        super( zipStream.getEntry( (String)zipStream.getResource( (byte) 2 ) ) );
        zipFile = null;
        zipFile = zipStream;
    }

    public final int getCrcAndClose() {
        int i = (int)(getCrc() & 0xFFFFFFFFL);
        try {
            zipFile.close();
        }
        catch (Exception e) {
        }
        return i;
    }
}
