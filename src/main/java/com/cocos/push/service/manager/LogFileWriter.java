/*
 * Appends one timestamped line per call to a log file named for the current day, inside a folder
 * built from the app directory plus the dir given at construction. The folder is created on
 * demand, and calls are serialized on the writer instance.
 */
package com.cocos.push.service.manager;

import com.cocos.push.service.CCPushService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志文件写入：按天写入应用目录下的日志文件
 */
final class LogFileWriter {

    private final String dir;

    LogFileWriter(String dir) {
        this.dir = dir;
    }

    synchronized void write(String msg) throws IOException {
        // Without an app context the message is dropped and nothing is thrown.
        if (CCPushService.appContext == null) {
            return;
        }
        File folder = new File(ImageLoader.getAppDir(CCPushService.appContext) + dir);
        folder.mkdirs();
        Date now = new Date();
        // The file name and the line's time come from one Date, so they always agree even across
        // midnight.
        File file = new File(folder, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        FileWriter writer = new FileWriter(file, true);
        try {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + msg + "\n");
        } finally {
            writer.close();
        }
    }
}
