/*
 * Collects diagnostic data for the app and packages it. packLog writes a device, account and
 * database-count text file, gathers the crash files from the temp root directory, and zips them
 * all into one archive, deleting the sources afterwards. limitFileSize trims an oversized log by
 * dropping its leading lines. createReportFormFile builds a text report of how much space cached
 * icons take, split into clubs, avatars and events. It does this by matching icon file names
 * against icon ids read from the content provider. All of this is static, with no shared state
 * across calls.
 */
package com.quarera.lalala.control;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quarera.lalala.device.AppConfig;
import com.quarera.lalala.otaku.AccountHelper;
import com.quarera.lalala.provider.Acg;
import com.quarera.log.LogUtils;
import com.quarera.utils.StorageUtils;
import com.quarera.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 收集资料
 */
public class LogCollect {
    public static final String TAG = "LogCollect";

    /**
     * 打包日志
     */
    public static void packLog(Context context,String infoTxtName,String destFilePath,String destZipName){
        // createInfoTxt always builds and returns a File object, even when creating or writing it
        // fails, so the info text is normally added to the archive.
        File infoFile = createInfoTxt(context,infoTxtName);

        String rootPath = StorageUtils.getTempRootPath();
        // Drops the last character of the temp root path, e.g. "/a/tmp/" becomes "/a/tmp", before
        // it is opened as a directory.
        String crashPath = rootPath.substring(0, rootPath.length() - 1);
        File sourceFile = new File(crashPath);
        File[] files = null;
        ArrayList<String> al = null;
        // When the directory is missing, hidden or not a directory, al stays null and only the
        // info file is zipped.
        if(sourceFile != null && sourceFile.exists() && sourceFile.isDirectory() && !sourceFile.isHidden()){
            files = sourceFile.listFiles();
            al = new ArrayList<>();
            for(int i=0;i<files.length;i++){
                String path = files[i].getAbsolutePath();
                // Any entry whose absolute path contains "crash-" anywhere is selected, not only
                // those whose name starts with it.
                if(path.contains("crash-")){
                    al.add(path);
                }
            }
        }
        // Array size is crash files plus the info file: with 2 crash files it is 3, crash paths
        // fill indexes 0 and 1, and the info file takes the last index, 2.
        int number = (al == null ? 0 : al.size()) + (infoFile == null ? 0 : 1) ;
        String sourceFilePaths[] = new String[number];
        if(al != null){
            for(int j = 0; j<al.size(); j++){
                sourceFilePaths[j] = al.get(j);
            }
        }
        if(infoFile != null){
            sourceFilePaths[number -1] = infoFile.getAbsolutePath();
        }
        // checkZip=true replaces any earlier archive of the same name, and isDelSource=true
        // deletes the crash files and info file once they are zipped.
        fileToZip(sourceFilePaths,destFilePath,true, destZipName,true);
    }


    /**
     * 统计当前设备的资料
     */
    public static File createInfoTxt(Context context,String fileName){
        // Builds "<files dir>/<fileName>.txt" and overwrites it, because FileOutputStream without
        // append truncates an existing file.
        File infoFile = null;
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName + ".txt";
        infoFile = new File(filePath);

        if(!infoFile.exists()){
            try {
                infoFile.createNewFile();
            } catch (IOException e) {
                LogUtils.LOGE("LogCollect", e);
            }
        }

        // The whole report is built in memory first, so the file is written in a single call.
        StringBuffer sbf = new StringBuffer();
        sbf.append("****************资料收集******************" + "\n");//资料收集
        sbf.append("" + "\n");
        sbf.append("****************设备信息******************" + "\n");//设备信息
        sbf.append("硬件制造商 : " + Build.MANUFACTURER + "\n");
        sbf.append("硬件名称 : " + Build.HARDWARE + "\n");
        sbf.append("cpu指令集  : " + Build.CPU_ABI + "\n");
        sbf.append("cpu指令集2 : " + Build.CPU_ABI2 + "\n");

        // Reads the network operator name from TelephonyManager; the IMEI comes from the AppConfig
        // static field, not from this service.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sbf.append("运营商 :" + telephonyManager.getNetworkOperatorName() + "\n");
        sbf.append("IMEI ：" + AppConfig.IMEI + "\n");
        sbf.append("" + "\n");

        sbf.append("****************账号信息******************" + "\n");//账号信息
        String currentAccountString = AccountHelper.getAccountUUID(context);
        sbf.append("accountUUID ：" + currentAccountString + "\n");
        sbf.append("" + "\n");

        sbf.append("****************DB信息******************" + "\n");//DB信息
        // Only row counts are recorded for each table; all columns are queried, and each cursor is
        // closed right after counting. A null cursor simply omits that line.
        Cursor clubCursor = context.getContentResolver().query(Acg.Club.CONTENT_URI, null, null, null, null);
        if(clubCursor != null){
            sbf.append("club ："+ clubCursor.getCount() +"\n");
            clubCursor.close();
        }

        Cursor docCursor = context.getContentResolver().query(Acg.Doc.CONTENT_URI, null, null, null, null);
        if(docCursor != null){
            sbf.append("doc ："+ docCursor.getCount() +"\n");
            docCursor.close();
        }

        Cursor personCursor = context.getContentResolver().query(Acg.Person.CONTENT_URI, null, null, null, null);
        if(personCursor != null){
            sbf.append("person ："+ personCursor.getCount() +"\n");
            personCursor.close();
        }

        FileOutputStream fileOutputStream = null;
        try{
            fileOutputStream = new FileOutputStream(infoFile);
            // getBytes() uses the platform default charset to encode the text.
            byte[] buf = sbf.toString().getBytes();
            fileOutputStream.write(buf);
        } catch (Exception e){
            LogUtils.LOGE("LogCollect", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                    LogUtils.LOGE("LogCollect", e);
                }
            }
        }
        return infoFile;
    }

    /**
     * 按照 兆 来进行log 文件大小进行缩减
     * @param context
     * @param filePath       文件路径
     * @param limitFileSize  文件达到此大小(兆)才进行缩减
     * @param lastFileSize     缩减时从文件开头删除的大小(兆)
     */
    public static void limitMBFileSize(Context context, String filePath, int limitFileSize, int lastFileSize){
        File file = new File(filePath);
        // Converts megabytes to bytes in int arithmetic, e.g. limit 5 and last 2 give 5242880 and
        // 2097152 bytes.
        int fileSizeInBytes = limitFileSize * 1024 * 1024;
        int lastFileSizeInBytes = lastFileSize * 1024 * 1024;
        limitFileSize(context,file,fileSizeInBytes,lastFileSizeInBytes);
    }

    /**
     * 按照字节大小来进行log 文件大小进行缩减
     * @param context
     * @param filePath       文件路径
     * @param fileSizeInBytes  文件达到此大小(字节)才进行缩减
     * @param lastFileSize     缩减时从文件开头删除的大小(字节)
     */
    public static void limitFileSize(Context context, String filePath, long fileSizeInBytes, long lastFileSize){
        // Same as the File overload; only wraps the path in a File.
        File file = new File(filePath);
        limitFileSize(context,file,fileSizeInBytes,lastFileSize);
    }

    /**
     * 按照字节大小来进行log 文件大小进行缩减
     * @param context
     * @param file       文件
     * @param fileSizeInBytes  文件达到此大小(字节)才进行缩减
     * @param lastFileSize     缩减时从文件开头删除的大小(字节)
     */
    public static void limitFileSize(Context context, File file,long fileSizeInBytes, long lastFileSize){
        long length = file.length();
        // Files below the threshold are left untouched; a missing file has length 0 and also
        // returns here.
        if(length < fileSizeInBytes){
            return;
        }
        // The temp name is made unique by the current time in milliseconds. It is created and then
        // deleted at once, so that renameTo has a free target path.
        File tempFile = new File(context.getCacheDir().getAbsolutePath() +"/"+ "temp" + System.currentTimeMillis() + ".txt");
        if(!tempFile.exists()){
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                LogUtils.LOGE("LogCollect", e);
            }
        }
        //删除temp 文件，以便改名
        tempFile.delete();
        //将原始文件改名
        boolean fileRename = file.renameTo(tempFile);
        // If the rename fails, the original file is left as it was and nothing is trimmed.
        if(!fileRename){
            LogUtils.LOGD(TAG, "could not rename the file " + file.getAbsolutePath() + " to " + tempFile.getAbsolutePath());
        } else {
            BufferedReader bufr = null;
            BufferedWriter bufw = null;
            try {
                bufr = new BufferedReader(new FileReader(tempFile));
                // Opening a FileWriter on the original path creates a new, empty file, into which
                // the kept lines are copied from the renamed copy.
                bufw = new BufferedWriter(new FileWriter(file));

                int total = 0; //已跳过的字节
                boolean skip = true; //是否仍在跳过开头部分
                String line = null;
                // Whole lines are dropped until their summed byte count reaches lastFileSize. The
                // line that crosses the limit is dropped too, and every later line is copied. For
                // example, with lastFileSize 100 and lines of 60 and 50 bytes, both are skipped.
                // Counts use readLine text, which excludes line terminators.
                while ((line = bufr.readLine()) != null) {
                    if (skip) {
                        //跳过不写入
                        total += line.getBytes().length;
                        if (total >= lastFileSize) {
                            skip = false;
                            total = 0;
                        }
                    } else {
                        //直接写入
                        bufw.write(line);
                        // newLine writes the platform line separator, so the rewritten file uses
                        // it whatever the original endings were.
                        bufw.newLine();
                    }
                }
            } catch (FileNotFoundException e) {
                LogUtils.LOGE("LogCollect", e.getMessage());
            } catch (IOException e) {
                LogUtils.LOGE("LogCollect", e.getMessage());
            } finally {
                if(bufr != null ){
                    try {
                        bufr.close();
                    } catch (IOException e) {
                        LogUtils.LOGE("LogCollect", e.getMessage());
                    }
                }
                if(bufw != null){
                    try {
                        bufw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                //删除temp 文件
                tempFile.delete();
            }
        }
    }

    /**
     *  文件压缩
     * @param sourceFilePath 待压缩的文件路径
     * @param zipRootPath  压缩后zip所在的文件夹位置
     * @param checkZip 是否检查压缩包，如果已经存在就将原压缩包删除
     * @param fileName  压缩包的名称 不需要添加.zip后缀
     * @param isDelSource 是否删除被压缩的文件
     * @return 是否压缩成功
     */
    public static boolean fileToZip(String[] sourceFilePath,String zipRootPath, boolean checkZip,String fileName,boolean isDelSource) {
        boolean zipped = false;
        // Turns each path into a File and delegates to the File[] overload; a null or empty array
        // logs and returns false without touching any existing zip.
        if (sourceFilePath != null && sourceFilePath.length >= 1){
            int lenght = sourceFilePath.length;
            File sfs[] = new File[lenght];
            for(int i = 0; i < lenght; i++){
                sfs[i] = new File(sourceFilePath[i]);
            }
            zipped = fileToZip(sfs,zipRootPath,checkZip,fileName,isDelSource);
        } else {
            LogUtils.LOGD(TAG,"没有文件,无需压缩");
        }
        return zipped;
    }

    /**
     *  文件压缩
     * @param sourceFilePath 待压缩的文件夹(路径)
     * @param zipRootPath  压缩后zip所在的文件夹位置
     * @param checkZip 是否检查压缩包，如果已经存在就将原压缩包删除
     * @param fileName  压缩包的名称 不需要添加.zip后缀
     * @param isDelSource 是否删除被压缩的文件
     * @return 是否压缩成功
     */
    public static boolean fileToZip(String sourceFilePath,String zipRootPath, boolean checkZip,String fileName,boolean isDelSource) {
        boolean zipped = false;
        File sfs = new File(sourceFilePath);
        // listFiles returns null when the path is not a directory, which leads to the same "no
        // files" branch as an empty directory.
        File sfss[] = sfs.listFiles();
        if (sfss != null && sfss.length >= 1){
            zipped = fileToZip(sfss,zipRootPath,checkZip,fileName,isDelSource);
        } else {
            LogUtils.LOGD(TAG,"没有文件,无需压缩");
        }
        return zipped;
    }

    /**
     *  文件压缩
     * @param sourceFiles 待压缩的文件
     * @param zipRootPath  压缩后zip所在的文件夹位置
     * @param checkZip 是否检查压缩包，如果已经存在就将原压缩包删除
     * @param fileName  压缩包的名称 不需要添加.zip后缀
     * @param isDelSource 是否删除被压缩的文件
     * @return 是否压缩成功
     */
    public static boolean fileToZip(File[] sourceFiles,String zipRootPath, boolean checkZip,String fileName,boolean isDelSource) {
        boolean flag = false;
        BufferedInputStream bis = null;
        ZipOutputStream zos = null;
        try {
            // The archive is "<zipRootPath>/<fileName>.zip", so fileName must not include the
            // extension.
            File zipFile = new File(zipRootPath+"/"+fileName+".zip");
            // The old archive is deleted before the empty-input check, so with checkZip true and
            // no sources the previous zip is gone and false is returned.
            if (checkZip) {
                if (zipFile.exists()) {
                    zipFile.delete();
                }
            }
            if (sourceFiles == null || sourceFiles.length < 1) {
                LogUtils.LOGD(TAG,"没有文件,无需压缩");
                return flag;
            }
            // FileOutputStream replaces the target even when checkZip is false, so an existing
            // archive is never appended to.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
            byte[] bufs = new byte[1024*10];
            for (int i = 0; i < sourceFiles.length; i++) {
                // Directories and missing paths are skipped, because only regular files become
                // entries.
                if (sourceFiles[i].isFile()) {
                    // 创建ZIP实体，并添加进压缩包
                    ZipEntry zipEntry = new ZipEntry(sourceFiles[i].getName());
                    // Entries use the bare file name, so two sources with the same name in
                    // different directories give a duplicate entry. ZipOutputStream throws that as
                    // a ZipException, which is caught as IOException and makes the method return
                    // false.
                    zos.putNextEntry(zipEntry);
                    // 读取待压缩的文件并写进压缩包里
                    bis = new BufferedInputStream(new FileInputStream(sourceFiles[i]), 1024*10);
                    int read = 0;
                    // Copies in 10 KB chunks, using the same buffer for every file.
                    while ((read = bis.read(bufs, 0, 1024*10)) != -1) {
                        zos.write(bufs, 0, read);
                    }
                    bis.close();
                }
            }

            // Sources are deleted only when every entry was written without an exception, so a
            // failed zip keeps the originals.
            if (isDelSource) {
                for (int j = 0; j < sourceFiles.length; j++) {
                    sourceFiles[j].delete();
                }
            }

            // The result is true only after the loop, and deletion if asked, finish with no
            // exception.
            flag = true;
        } catch (FileNotFoundException e) {
            LogUtils.LOGE(TAG,e);
        } catch (IOException e) {
            LogUtils.LOGE(TAG,e);
        } finally {
            // 关闭流
            try {
                if (bis != null) {
                    bis.close();
                }
                if (zos != null) {
                    zos.close();
                }
            } catch (IOException e) {
                LogUtils.LOGE(TAG,e);
            }
        }
        return flag;
    }

    /**
     * 创建存在别人图标的报表
     */
    public static void createReportFormFile(Context context, String fileName){
        // Icons are read from a fixed folder on external storage; without that folder no report is
        // written at all.
        File sdRoot = Environment.getExternalStorageDirectory();
        String iconPath = sdRoot.getAbsolutePath()+ "/ZhaiJidi/.icons";
        File iconFile = new File(iconPath);
        if(!(iconFile.exists() && iconFile.isDirectory())){
            return;
        }
        String filePath = context.getFilesDir().getAbsolutePath() + "/"+fileName+".txt";
        File file = new File(filePath);
        // Any earlier report is removed so each run writes a fresh file.
        if(file.exists()){
            file.delete();
        }
        BufferedWriter bufw = null;
        try {
            bufw = new BufferedWriter(new FileWriter(file));

            // Maps each icon file name to its size in bytes. Helpers remove entries as they match
            // them, so each icon is counted once, in the first category that claims it.
            HashMap<String,Long> allMap = new HashMap<>();

            File[] iconFiles = iconFile.listFiles();
            int allNum = iconFiles.length;
            long allSize = 0;
            for(int i = 0; i < allNum; i++){
                allSize += iconFiles[i].length();
                allMap.put(iconFiles[i].getName(),iconFiles[i].length());
            }
            // A null prefix makes the first line the grand total of all icon files and their
            // combined size.
            writeFormatTxt(bufw,null,allNum,allSize);

            ContentResolver cr = context.getContentResolver();

            // Clubs are processed first, so the icons of their docs are taken from allMap before
            // the avatar and event maps are built.
            List<SimpleClub> clubList = getClubList(allMap,cr,true);

            if(clubList != null){
                int clubIconNum = 0;
                int clubIconSize = 0;
                // totalSize 0 means this line shows only the number of clubs, with no size part.
                writeFormatTxt(bufw,"社团 ： ",clubList.size(),0);
                 for(int j = 0; j < clubList.size(); j++){
                     String clubTitle = clubList.get(j).title;

                     int docNum = clubList.get(j).docNum;
                        // Writes one line per club that has docs; its size is the sum of the doc
                        // icons matched in getClubList.
                        if(docNum != 0){
                             writeFormatTxt(bufw,"社团 ： " + clubTitle + " \t帖子 : " ,docNum,clubList.get(j).clubSize);
                        }
                        // The club's own icon is looked up only after its docs were matched, so an
                        // icon already taken by a doc adds 0 here.
                        long clubSize = getIconSize(allMap,clubList.get(j).icon_uuid);
                        if(clubSize != 0){
                            clubIconSize += clubSize;
                            clubIconNum++;
                        }
                }
                // Summarizes how many club icons were found and their combined size.
                writeFormatTxt(bufw,"社团 ： ",clubIconNum,clubIconSize);
            }

            // Avatars are matched from what is left of allMap after the club pass.
            HashMap<String,Long> headMap = getHeadIconMap(allMap,cr);
            long totalHeadSize = getTotalIconSize(headMap);
            writeFormatTxt(bufw,"头像 ：" ,headMap.size(),totalHeadSize);

            // Events run last and see only icons not already claimed by clubs or avatars.
            HashMap<String,Long> eventMap = getEventMap(allMap,cr);
            long totalEventSize = getTotalIconSize(eventMap);
            writeFormatTxt(bufw,"课表 ： " ,eventMap.size(),totalEventSize);

        } catch (IOException e) {
            LogUtils.LOGE(TAG,e);
        } finally {
            if(bufw != null){
                try {
                    bufw.close();
                } catch (IOException e) {
                    LogUtils.LOGE(TAG,e);
                }
            }
        }
    }

    private static long getTotalIconSize(HashMap<String,Long> map){
        // Sums every value in the map; a null map gives 0.
        long size = 0;
        if(map != null){
            Set<Map.Entry<String,Long>> mapSet = map.entrySet();
            Iterator<Map.Entry<String,Long>> ite = mapSet.iterator();
            Map.Entry<String,Long> me;
            while (ite.hasNext()){
                me = ite.next();
                size += me.getValue();
            }
        }
        return size;
    }

    /**
     * 获取 日程表
     */
    private static HashMap<String,Long> getEventMap(HashMap<String,Long> allMap ,ContentResolver cr){
        // Returns null only when the event query yields no cursor; otherwise it returns a map,
        // which may be empty.
        HashMap<String,Long> otherEventMap = null;
        Cursor fEventCursor = cr.query(Acg.Event.CONTENT_URI,null,null,null,null);
        if(fEventCursor != null){
            if(otherEventMap == null){
                otherEventMap = new HashMap<>();
            }
            while (fEventCursor.moveToNext()) {
                // Column index 7 of the event table is read as the icon id; this depends on the
                // provider's column order, since all columns are queried.
                String iconUuid = fEventCursor.getString(7);
                // Icons with no matching file, or already claimed, return 0 and are left out of
                // the map.
                long eventSize = getIconSize(allMap,iconUuid);
                if(eventSize != 0){
                    otherEventMap.put(iconUuid,eventSize);
                }
            }
            fEventCursor.close();
        }
        return otherEventMap;
    }

    /**
     * 获取头像占用的资源
     */
    private static HashMap<String,Long> getHeadIconMap(HashMap<String,Long> allMap ,ContentResolver cr){
        // Merges avatar icons from doc, person and message rows into one map keyed by icon id, so
        // an id seen in several tables appears once.
        HashMap<String,Long> otherHeadMap = null;
        //帖子头像
        Cursor docHeadCur = cr.query(Acg.Doc.CONTENT_URI, null, null, null, null);
        if (docHeadCur != null) {
            if(otherHeadMap == null){
                otherHeadMap = new HashMap<>();
            }
            while (docHeadCur.moveToNext()) {
                // Doc rows read the icon id at column 4, person rows at 7 and message rows at 5,
                // all by position.
                String icon_uuid = docHeadCur.getString(4);
                long size = getIconSize(allMap,icon_uuid);
                if(size != 0){
                    otherHeadMap.put(icon_uuid,size);
                }
            }
            docHeadCur.close();
        }

        Cursor friHeadCur = cr.query(Acg.Person.CONTENT_URI, null, null, null, null);
        if (friHeadCur != null) {
            if(otherHeadMap == null){
                otherHeadMap = new HashMap<>();
            }
            while (friHeadCur.moveToNext()) {
                // By the time this runs, a file matched for a doc avatar has already been removed
                // from allMap and returns 0 here.
                String icon_uuid = friHeadCur.getString(7);
                long size = getIconSize(allMap,icon_uuid);
                if(size != 0){
                    otherHeadMap.put(icon_uuid,size);
                }
            }
            friHeadCur.close();
        }

        //私信头像
        Cursor msgHeadCur = cr.query(Acg.Message.CONTENT_URI, null, null, null, null);
        if (msgHeadCur != null) {
            if(otherHeadMap == null){
                otherHeadMap = new HashMap<>();
            }
            while (msgHeadCur.moveToNext()) {
                String icon_uuid = msgHeadCur.getString(5);
                long size = getIconSize(allMap,icon_uuid);
                if(size != 0){
                    otherHeadMap.put(icon_uuid,size);
                }
            }
            msgHeadCur.close();
        }
        return otherHeadMap;
    }

    /**
     * Returns null only when the club query yields no cursor. Each club reads uuid, title and icon
     * id at columns 1, 3 and 7.
     */
    private static List<SimpleClub> getClubList(HashMap<String,Long> allMap ,ContentResolver cr,boolean sort){
        List<SimpleClub> clubList = null;
        Cursor cgCursor = cr.query(Acg.Club.CONTENT_URI,null, null, null, null);
        if(cgCursor != null){
            clubList = new ArrayList<>();
            while (cgCursor.moveToNext()){
                SimpleClub simpleClub = new SimpleClub();
                String uuid = cgCursor.getString(1);
                simpleClub.uuid = uuid;
                String title = cgCursor.getString(3);
                simpleClub.title = title;
                String icon_uuid = cgCursor.getString(7);
                simpleClub.icon_uuid = icon_uuid;

                // Runs a separate query per club for that club's doc icon ids, filtered by
                // club_id.
                Cursor docCursor = cr.query(Acg.Doc.CONTENT_URI,new String[]{"icon_uuid"},"club_id=?",new String[]{uuid},null);
                if(docCursor != null){
                    ArrayList<String> list = new ArrayList<>();
                    int totalIconSize = 0;
                    while (docCursor.moveToNext()){
                        String docIcon_uuid = docCursor.getString(0);
                        list.add(docIcon_uuid);
                        long docIconSize = getIconSize(allMap,docIcon_uuid);
                        if(docIconSize != 0){
                            totalIconSize += docIconSize;
                        }
                    }
                    simpleClub.docList = list;
                    // docNum is the cursor row count, so it includes docs whose icon had no
                    // matching file.
                    simpleClub.docNum = docCursor.getCount();
                    // clubSize is only the icon size of the club's docs; the club's own icon is
                    // not included.
                    simpleClub.clubSize = totalIconSize;
                    docCursor.close();
                }
                clubList.add(simpleClub);
            }
            cgCursor.close();
        }

        if(sort && clubList != null){
            // Sorts clubs by doc-icon size, largest first, so the biggest clubs come first in the
            // report.
            Collections.sort(clubList, new Comparator<SimpleClub>() {
                @Override
                public int compare(SimpleClub lhs, SimpleClub rhs) {
                    long lhsClubSize = lhs.clubSize;
                    long rhsClubSize = rhs.clubSize;

                    if(lhsClubSize > rhsClubSize){
                        return -1;
                    } else if(lhsClubSize == rhsClubSize){
                        return 0;
                    }else {
                        return 1;
                    }
                }
            });
        }
        return clubList;
    }

    /**
     * 在大map中遍历得到图片大小，如果匹配到就删除这个 Key-Value,避免下次再遍历
     */
    private static long getIconSize(HashMap<String,Long> allMap ,String matchIcon_uuid){
        // Scans the whole map linearly on each call, so the cost grows with the number of icon
        // files for every lookup.
        long size = 0;
        if(allMap != null && !TextUtils.isEmpty(matchIcon_uuid)){
            Set<Map.Entry<String,Long>> allSet = allMap.entrySet();
            Iterator<Map.Entry<String,Long>> allIte = allSet.iterator();
            while (allIte.hasNext()){
                Map.Entry<String,Long> allMe = allIte.next();
                String key = allMe.getKey();
                // A name starting with "thumb" has its first six characters removed before
                // comparing, e.g. "thumb_ab12" is compared as "ab12".
                if(key.startsWith("thumb")){
                    key = key.substring("thumb_".length(),key.length());
                }
                // Matches when the icon id contains the file key as a substring, not only when it
                // equals it. The first entry that matches in map iteration order wins.
                if(matchIcon_uuid.contains(key)){
                    size = allMe.getValue();
                    // Removes the matched entry through the iterator, which is the only safe way
                    // to change the map during this loop, so later lookups of the same file give
                    // 0.
                    allIte.remove();
                    break;
                }
            }
        }
        return size;
    }

    /**
     * Writes one report line: the prefix, then the count, plus total and average size when the
     * size is non-zero.
     */
    private  static void writeFormatTxt(BufferedWriter bufw, String preTxt, int total,long totalSize) throws IOException {
        if(bufw != null){
            StringBuffer sbf = new StringBuffer();
            sbf.append(TextUtils.isEmpty(preTxt)?"" : preTxt);
            // A zero count writes only the prefix; this also keeps the average below from dividing
            // by zero.
            if(total != 0){
                sbf.append("一共被查看了图片 " + total + "个");
                if(totalSize != 0){
                    sbf.append(" \t总大小 ： " + StringUtils.getFileSizeString(totalSize));
                    // The average uses integer division, e.g. 3 icons totaling 3001 bytes give
                    // 1000 bytes.
                    sbf.append(" \t平均大小 ： " + StringUtils.getFileSizeString(totalSize/total));
                }
            }
            bufw.write(sbf.toString());
            bufw.newLine();
        }
    }

    /**
     * Holds per-club data gathered by getClubList; clubSize is the key the club list is sorted on.
     */
    public static class SimpleClub {
        public String uuid;
        public String title;
        public String icon_uuid;
        /**
         * Initialized to an empty list, so a club whose doc query returns no cursor still has a
         * non-null docList, with docNum and clubSize left at 0.
         */
        public ArrayList<String> docList = new ArrayList<>();
        public int docNum;
        public long clubSize;
    }
}
