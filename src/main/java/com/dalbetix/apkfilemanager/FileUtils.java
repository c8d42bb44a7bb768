/*
 * Static java.io helpers that check, create, delete, copy and move files and list a directory. I/O
 * failures are printed or ignored rather than thrown, so callers cannot tell a failed create,
 * delete, copy or move from one that worked.
 */
package com.dalbetix.apkfilemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    public static Boolean fileExist(String file_path){
        File file = new File(file_path);
        if(file.exists()){
           return true;
        }else{
            return false;
        }
    }

    /**
     * createNewFile fails when the parent folder is missing, and leaves an existing file
     * untouched.
     */
    public static void fileMake(String file_path){
        File file = new File(file_path);
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void fileDelete(String file_path){
        File file = new File(file_path);
        file.delete();
    }

    /**
     * Copies in 1024-byte chunks, writing only the len bytes just read so the last partial chunk
     * is not padded; an existing output file is overwritten, and both streams are closed in
     * finally even after a failure.
     */
    public static void fileCopy(String inputPath, String outputPath) {
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            // 읽을파일
            fi = new FileInputStream(inputPath);
            fo = new FileOutputStream(outputPath);

            // FileInputStream의 read메서드는 byte형으로만
            // 읽어들임으로 byte배열을 하나 선언하여 읽을내용을
            // byte단위로 읽어들여서 담음
            byte fileByte[] = new byte[1024];
            int len = 0;
            // 끝까지 내용을 읽어들임.
            // len은 읽어들인 byte의 길이
            // FileOutputStream은 write메서드에서 len의 길이만큼
            // 데이터를 씀
            while ((len = fi.read(fileByte, 0, 1024)) != -1) {
                fo.write(fileByte, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 입출력 끝났으면 닫아줌
            try {
                if (fo != null) fo.close();
                if (fi != null) fi.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Copies one byte per call, then deletes the source only if copying and closing finished
     * without an IOException, so a failed move leaves the source in place.
     */
    public static void fileMove(String inputPath, String outputPath){
        try {
            InputStream inputStream = new FileInputStream(inputPath);
            OutputStream outputStream = new FileOutputStream(outputPath);
            int c;
            // read() returns the next byte as 0 to 255, or -1 at end of file, so the loop stops
            // only at the real end.
            while((c = inputStream.read())!= -1){
                outputStream.write(c);
            }
            inputStream.close();
            outputStream.close();
            fileDelete(inputPath);

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Null when the path is not a readable directory. The returned list has a fixed size: add or
     * remove on it throws.
     */
    public static List<File> getDirFileList(String path){
        File file = new File(path);

        File[] files = file.listFiles();
        if(file.exists() && files != null) {
            // Arrays.asList wraps the array itself, so the list keeps listFiles' order and has no
            // guaranteed sorting.
            List<File> fileList = Arrays.asList(files);

            return fileList;
        }else{
            return null;
        }
    }
}
