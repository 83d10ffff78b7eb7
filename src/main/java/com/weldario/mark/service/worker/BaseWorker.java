/*
 * Copies one attachment into a destination directory and points its FileInfo at the copy. The copy
 * method depends on the file kind: WAV recordings are encoded to MP3 through the LAME plugin,
 * images go through ImagePrcessor with a level value, and other files are channel-copied. A file
 * whose path already contains the destination is left alone and reported as false.
 */
package com.weldario.mark.service.worker;

import com.weldario.mark.common.file.FileInfo;
import com.weldario.mark.common.media.ImagePrcessor;
import com.weldario.mark.common.plugin.PluginResource;
import com.weldario.mark.common.utils.FileUtils;
import com.weldario.mark.pluginlib.PluginLameMp3Encoder;

import java.io.File;

public class BaseWorker {
    public static Boolean ProcessFile(String destpath, FileInfo fileInfo, int level) {
        Boolean b;
        if (fileInfo.filename.equals("")){
            return false;
        }

        File fromFile = new File(fileInfo.filepath, fileInfo.filename);
        File toFile = new File(destpath, fileInfo.filename);
        // This is a plain substring test, so any source path containing destpath counts as already
        // copied and the caller keeps the old path.
        if (!fileInfo.filepath.contains(destpath)) {
            if (fileInfo.filetype.equals("wav")){
                //如果是录音，压缩mp3
                String infile = fromFile.getAbsolutePath();

                // For example, "rec.wav" becomes "rec." + "mp3" = "rec.mp3"; every "wav" in the
                // name is removed, not just the extension.
                toFile = new File(destpath, fileInfo.filename.replace("wav", "")+"mp3");

                PluginResource pluginResource = PluginResource.getInstance();
                PluginLameMp3Encoder lameMp3Encoder = pluginResource.getPluginLameMp3Encoder();

                int sampleRate = 16000;
                // Within this call, init runs before encodewav2mp3 and close runs after it.
                lameMp3Encoder.init(sampleRate, 1, 16000, 16);

                String outfile = toFile.getAbsolutePath();
                lameMp3Encoder.encodewav2mp3(infile, outfile);
                lameMp3Encoder.close();
            } else if (ImagePrcessor.isImg(fileInfo)) {
                ImagePrcessor.copyFileToFile(fromFile, toFile, level);
            } else {
                FileUtils.fileChannelCopy(fromFile, toFile);
            }

            // Repointing the FileInfo lets callers read the new location through getPathFilename
            // after a true return.
            fileInfo.setFile(toFile.getAbsolutePath());
            b = true;
        } else {
            b = false;
        }

        return b;
    }
}
