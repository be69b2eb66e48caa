/*
 * Shows one image from a workbench folder full screen, reading it from a cache on external storage
 * or downloading it when no cached copy exists. onCreate reads the BenchFile and folder id from
 * the launching intent. init then builds the cache path and shows or fetches the image, and
 * setListener wires the back row, the tap-to-toggle top bar and the operation popup. The popup can
 * save the full-size original into a 原图 subfolder, or delete the resource with a signed server
 * request; on success that request removes the local copies and returns result code 10. The
 * Handler shows and hides the shared progress dialog, and each file target that is downloaded or
 * deleted is first checked with isInside so it stays under its intended directory.
 */
package com.telririo.vbuluo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telririo.vbuluo.model.BenchFile;
import com.telririo.vbuluo.network.CheckNetwork;
import com.telririo.vbuluo.ui.IProgressDialog;
import com.telririo.vbuluo.ui.view.BenchFolderDetailOperationPop;
import com.telririo.vbuluo.utils.DensityUtil;
import com.telririo.vbuluo.utils.HmacUtil;
import com.telririo.vbuluo.utils.Setting;
import com.telririo.vbuluo.utils.ShowToastMsgUtils;
import com.telririo.vbuluo.utils.SpUtils;
import com.telririo.vbuluo.utils.Utils;
import com.telririo.vbuluo.utils.WebApi;
import com.telririo.vbuluo.utils.afinal.FinalBitmap;
import com.telririo.vbuluo.utils.afinal.FinalHttp;
import com.telririo.vbuluo.utils.afinal.http.AjaxCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.apache.commons.codec.DecoderException;

public class BenchFileFolderDetail extends Activity{

    /**
     * Both paths are computed once, when the class loads. Files for a resource live under
     * targetDir/<folderId>/<resourceId>/, and the full-size copy goes in a 原图 subfolder there.
     */
    public static File sdCardDir = Environment.getExternalStorageDirectory();//获取SDCard根目录  
    public static String targetDir = sdCardDir.getPath() + "/Vbuluo2.0/folder/";
    private ImageView folderDetailIv;
    private FinalBitmap finalBitmap;
    private BenchFile benchFile;
    /**
     * Only set when the image is read from an existing cache file. The download branches show a
     * bitmap without storing it here, so the recycle steps below only reach the cached one.
     */
    private Bitmap bitMap;
    private Button operationBtn;
    private BenchFolderDetailOperationPop mpopWindow;
    private Context context = this;
    private TextView fileName;
    private RelativeLayout topBar;
    /**
     * True while the top bar is shown; each tap on the image flips it.
     */
    private boolean visibility_Flag = false;
    private IProgressDialog proDialog;
    private FinalHttp finalHttp;
    /**
     * Cache file for the displayed image. init sets it, and deleteResource removes it after a
     * successful server delete.
     */
    private File tempf;
    private CheckNetwork online;
    private Boolean flag = false;
    /**
     * Message codes for handler; the same handler is also given to the operation popup.
     */
    public static final int SHOWDIALOG=1112;
    public static final int REMOVEDIALOG=1113;
    private Intent intent;
    /**
     * Defaults to 0 when the launching intent carries no folderId extra.
     */
    private int folderId;
    private LinearLayout backLin;
    
    /**
     * Created on the main thread and the only code in this class that shows or hides proDialog, so
     * download callbacks post SHOWDIALOG or REMOVEDIALOG instead of touching the dialog directly.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            switch(msg.what){
            case SHOWDIALOG:
                proDialog.show();
                break;
            case REMOVEDIALOG:
                proDialog.dismiss();
                break;
            default:
                break;
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.bench_file_folder_detail);
		finalBitmap = FinalBitmap.create(context);
		finalHttp=new FinalHttp();
		proDialog=new IProgressDialog(context);
		// The launching intent must carry a BenchFile under the "file" key; a missing extras
		// bundle or a value of another type fails here, before anything is shown.
		benchFile=(BenchFile) getIntent().getExtras().get("file");
		folderId = getIntent().getIntExtra("folderId", 0);
		Log.v("folderId", String.valueOf(folderId));
		// This same intent object is handed back with setResult after a delete.
		intent=getIntent();
		// init must run before setListener, because the listeners use the views and the popup that
		// init looks up and creates.
		init();
		setListener();
    }
    
    private void init() {
        //初始化top_bar的信息
        topBar = (RelativeLayout) findViewById(R.id.folder_detail_top_bar_Lin);
        // The cast requires the top bar's parent to be a LinearLayout; the height is changed on
        // the existing params object.
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)topBar.getLayoutParams();  //取topBar当前的布局参数
        linearParams.height = DensityUtil.dip2px(context, Setting.TOPTABHEIGHT);;// 控件的高强制设成48dp
        operationBtn = (Button) findViewById(R.id.folder_oper_pop_btn);
        mpopWindow = new BenchFolderDetailOperationPop(context, operationBtn, handler,benchFile);
        
        //初始化原图的资源名称
        fileName = (TextView) findViewById(R.id.file_detail_name);
        
        folderDetailIv = (ImageView)findViewById(R.id.folder_detail);
        backLin=(LinearLayout)findViewById(R.id.back_lin);

        // 创建文件的保存文件夹
        String path = targetDir + folderId + "/" + benchFile.getResourceId() + "/";
        Utils.createSDCardDir(path);// 创建文件夹
         // 目标文件存在则不下载，否则，先下载到目标文件夹
        String target = path + benchFile.getName().trim();
        tempf = new File(target);
        if (!isInside(path, target)) {
            return;
        }
        // A cached copy is shown directly and kept in bitMap so it can be recycled later.
        if (tempf.exists()) {
            bitMap = decodeFile(target);
            folderDetailIv.setImageBitmap(bitMap);
        } else {
            // The size is converted to MiB and rounded half-up to two decimals before the
            // comparison. 3,145,728 bytes gives 3.00, so the 500x500 thumbnail URL is used;
            // 2,100,000 bytes gives 2.00, which is not above 2, so the full file is fetched. Both
            // branches save to the same target path, so a later visit shows whichever version was
            // cached.
            if(new BigDecimal(benchFile.getResourceSize() / (double)(1024*1024)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()>2){
                String url = buildQiniuThumbnailUrl(benchFile);
                // 下载文件
                finalHttp.download(url, target, new AjaxCallBack<File>() {

                    @Override
                    public void onSuccess(File t) {
                        // The dialog appears only after the download ends and is removed one
                        // second later, alongside the one-second toast.
                        handler.sendEmptyMessage(SHOWDIALOG);
                        ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载成功！");
                        Bitmap bitmap = decodeFile(target);
                        folderDetailIv.setImageBitmap(bitmap);
                        handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
                        super.onSuccess(t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // A failed download also flashes the dialog for one second, together with
                        // the failure toast.
                        handler.sendEmptyMessage(SHOWDIALOG);
                        ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
                        handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
                        super.onFailure(t, errorNo, strMsg);
                    }
                });

            }else{
                // Files of 2 MiB or less, after rounding, are fetched in full rather than as a
                // thumbnail.
                String url = buildQiniuUrl(benchFile);
                // 下载文件
                finalHttp.download(url, target, new AjaxCallBack<File>() {

                    @Override
                    public void onSuccess(File t) {
                        handler.sendEmptyMessage(SHOWDIALOG);
                        ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载成功！");
                        Bitmap bitmap = decodeFile(target);
                        folderDetailIv.setImageBitmap(bitmap);
                        handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
                        super.onSuccess(t);
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        handler.sendEmptyMessage(SHOWDIALOG);
                        ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
                        handler.sendEmptyMessageDelayed(REMOVEDIALOG, 1000);
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
            }
        }
    }

    private void setListener() {
        backLin.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // finish only marks the activity to close, so the recycle below still runs. The
                // image is cleared from the view first so it never draws a recycled bitmap.
                finish();
                if (bitMap != null && !bitMap.isRecycled()) {
                    folderDetailIv.setImageDrawable(null);
                    bitMap.recycle();
                }
                System.gc();
            }
        });
        folderDetailIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tap toggles the top bar, and the file name is written again each time the
                // bar is shown.
                if (!visibility_Flag) {
                    topBar.setVisibility(View.VISIBLE);
                    fileName.setText(benchFile.getName());
                    visibility_Flag = true;
                } else {
                    topBar.setVisibility(View.INVISIBLE);
                    visibility_Flag = false;
                }
            }
        });
        operationBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The download and delete listeners are set again each time the popup opens,
                // replacing the previous ones.
                mpopWindow.ShowWin();
                mpopWindow.downloadPhotoTex.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 创建文件的保存文件夹
                        String path = targetDir + folderId + "/" + benchFile.getResourceId() + "/原图/";
                        Utils.createSDCardDir(path);// 创建文件夹
                         // 目标文件存在则不下载，否则，先下载到目标文件夹
                        String target = path + benchFile.getName().trim();
                        File file = new File(target);
                        // A name that escapes the folder only closes the popup.
                        if (!isInside(path, target)) {
                            mpopWindow.dismiss();
                            return;
                        }
                        if (file.exists()) {
                            Toast.makeText(context, "原图已存在", Toast.LENGTH_SHORT).show();
                        } else {
                            // Here the dialog covers the whole download: it is shown before the
                            // request and removed in either callback.
                            handler.sendEmptyMessage(SHOWDIALOG);
                            // Always the full-size URL, regardless of the file size.
                            String url = buildQiniuUrl(benchFile);
                            // 下载文件
                            finalHttp.download(url, target, new AjaxCallBack<File>() {

                                @Override
                                public void onSuccess(File t) {
                                    handler.sendEmptyMessage(REMOVEDIALOG);
                                    ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载成功！");
                                    super.onSuccess(t);
                                }

                                @Override
                                public void onFailure(Throwable t, int errorNo, String strMsg) {
                                    handler.sendEmptyMessage(REMOVEDIALOG);
                                    ShowToastMsgUtils.showTaskQueueMsg(context, 1000, "下载失败！");
                                    super.onFailure(t, errorNo, strMsg);
                                }
                            });
                        }
                        mpopWindow.dismiss();
                    }
                });
                mpopWindow.deletePhotoTex.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context); // 创建提示框生成器
                            builder.setTitle("温馨提示"); // 设置标题
                            builder.setMessage("您的确定要删除该文件吗？"); // 设置显示的内容
                            builder.setIcon(android.R.drawable.ic_dialog_info); // 设置图标
                            // 设置确定按钮
                            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() { // 为确定按钮添加事件,执行删除操作
                                        // deleteResource runs only after the user confirms; the
                                        // cancel button just closes the dialog.
                                        public void onClick(DialogInterface dialog, int i) {
                                            //删除服务器上的资源和SDCard上的缓存文件
                                            
                                            deleteResource();                                                                                     
                                        }
                                    });

                            // 设置取消按钮,什么都不执行
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            builder.create().show();
                            // The popup closes right away, while the confirmation dialog stays
                            // open.
                            mpopWindow.dismiss();

                    }
                });

            }
        });
    }

    /**
     * Compares canonical paths, which resolve .. segments and symbolic links, and requires the
     * target to start with the base plus a separator. So base /a/b passes target /a/b/c.jpg but
     * fails /a/bc/x despite the shared prefix, and a target equal to the base fails. An
     * IOException during canonicalisation returns false, so callers skip the operation.
     */
    private static boolean isInside(String base, String target) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(target).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Appends the file's platpara to the storage base URL. If any character is above 127, the
     * whole URL is percent-encoded as UTF-8, the '+' used for spaces becomes %20, and ':' and '/'
     * are restored so scheme and path stay usable. The result is then pure ASCII, so the loop
     * encodes nothing more. An all-ASCII URL is returned unchanged.
     */
    private String buildQiniuUrl(BenchFile file) {
        String QiniuUrl = "https://storage.files.example/" + file.getPlatpara();
        for (int i = 0; i < QiniuUrl.length(); i++) {
            if (QiniuUrl.charAt(i) > 127) {
                try {
                    QiniuUrl = URLEncoder.encode(QiniuUrl, "utf-8").replaceAll("\\+", "%20");
                    QiniuUrl = QiniuUrl.replaceAll("%3A", ":").replaceAll("%2F", "/");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.v("qiniurl", QiniuUrl);
            }
        }
        return QiniuUrl;
    }
    /**
     * Works like buildQiniuUrl, but the URL also carries a query asking for a 500x500 image. That
     * query holds only '/' and '?', so restoring '?' as well after encoding leaves it intact.
     */
    private String buildQiniuThumbnailUrl(BenchFile file) {
        String QiniuUrl = "https://storage.files.example/" + file.getPlatpara()+"?imageView2/1/w/500/h/500";
        for (int i = 0; i < QiniuUrl.length(); i++) {
            if (QiniuUrl.charAt(i) > 127) {
                try {
                    QiniuUrl = URLEncoder.encode(QiniuUrl, "utf-8").replaceAll("\\+", "%20");
                    QiniuUrl = QiniuUrl.replaceAll("%3A", ":").replaceAll("%2F", "/").replaceAll("%3F", "?");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.v("qiniurl", QiniuUrl);
            }
        }
        return QiniuUrl;
    }
    
    
    /**
     * Decodes the whole file at full size, without sampling. It returns null if the file cannot be
     * opened, and the stream is closed in every case.
     */
    public static Bitmap getLoacalBitmap(String url) {
        Bitmap bitmap;
        FileInputStream fis = null;
         try {
              fis = new FileInputStream(url);
              bitmap = BitmapFactory.decodeStream(fis);  
              return bitmap;
             } catch (FileNotFoundException e) {
              e.printStackTrace();
              return null;
             } finally {
              if (fis != null) {
                  try {
                      fis.close();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
              }
             }
    }
    
    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, reads only the dimensions; the
     * longer side is then compared with the screen to pick a sample size. Example: a 4000x3000
     * image on a 1080x1920 screen is wider than tall, and 4000/1080 truncates to 3, so
     * inSampleSize is 3. A 1000x1500 image on that screen is not taller than 1920, so scale stays
     * 1.
     */
    public Bitmap decodeFile(String filePath) {
        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPurgeable = true;
        o.inJustDecodeBounds = true;
        if (null != filePath)
            BitmapFactory.decodeFile(filePath, o);
        // If the bounds pass cannot read the file, outWidth and outHeight are -1, so scale stays
        // 1.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();

        // Find the correct scale value.
        int scale = 1;
        // A square image falls into the height branch.
        if (width_tmp > height_tmp) { // 宽度加大，对宽度压缩
            if (width_tmp > w) {
                scale = width_tmp / w;
            }
        } else {// 高度加大，对高度压缩
            if (height_tmp > h) {
                scale = height_tmp / h;
            }
        }
        // Decode with inSampleSize
        o.inJustDecodeBounds = false;
        o.inSampleSize = scale;
        Bitmap bitmap = null;

        try {
            // inNativeAlloc is set through reflection. When the field does not exist, the
            // exception is printed and decoding continues without it.
            BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(o, true);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // An OutOfMemoryError during decoding is swallowed and null is returned, as it is for a
        // null filePath. Callers pass the result straight to setImageBitmap.
        try {
            if (null != filePath)
                bitmap = BitmapFactory.decodeFile(filePath, o);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;

    }
    /**
     * Sends a signed GET to the resource-delete endpoint, building the URL from the stored access
     * token and secret. Local files are touched only after the server reports success; a failure
     * shows a toast and leaves everything in place.
     */
    private void deleteResource(){        
        String finalUrlString = null;
        try {
            finalUrlString=HmacUtil.buildAccessRequestURL(SpUtils.getaccesstoken(), SpUtils.getTokensecret(), WebApi.DOMIAN_V4 + "/res/delete/" + benchFile.getResourceId() + "?objectId=0&objectType=NONE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (DecoderException e) {
            e.printStackTrace();
        }

        finalHttp.get(finalUrlString, new AjaxCallBack<Object>() {

                    @Override
                    public void onSuccess(Object t) {
                        // The cached file is removed only if it still exists and lies inside this
                        // resource's folder.
                        if(tempf.exists() && isInside(targetDir + folderId + "/" + benchFile.getResourceId() + "/", tempf.getPath())){
                            deleteFile(tempf);
                        }
                        // 原图的保存文件夹
                        String path = targetDir + folderId + "/" + benchFile.getResourceId() + "/原图/";
                        // The 原图 folder is created if absent, and goes away again with the
                        // resource folder below when that folder passes its check.
                        Utils.createSDCardDir(path);// 创建文件夹
                        String target = path + benchFile.getName().trim();
                        File file = new File(target);
                        if (isInside(path, target)) {
                            deleteFile(file);
                        }

                        // Deleting the resource folder itself removes anything left in it,
                        // including the 原图 subfolder.
                        String resourceDirPath = targetDir + folderId + "/" + benchFile.getResourceId();
                        File resourceDir = new File(resourceDirPath);
                        if (isInside(targetDir, resourceDirPath)) {
                            deleteFile(resourceDir);
                        }
                        // Result code 10 is returned with the launching intent before the activity
                        // closes.
                        setResult(10, intent);
                        
                        if (bitMap != null && !bitMap.isRecycled()) {
                            bitMap.recycle();
                        }
                        System.gc(); 
                        finish();
                        super.onSuccess(t);
                    }
                    
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                        super.onFailure(t, errorNo, strMsg);
                    }
                });
        
    }
    /**
     * Deletes a file, or a directory depth-first: each child is deleted recursively before the
     * directory itself. An empty directory, or one whose listing returns null, is deleted at once.
     * Delete results are not checked, and a path that does not exist only produces a toast.
     */
    public void deleteFile(File file) {
        if (file.exists()) { // 判断文件是否存在
            if (file.isFile()) { // 判断是否是文件
                file.delete(); // 删除文件
            } else {
                if (file.isDirectory()) { // 否则如果它是一个目录
                    File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
                    if(files == null || files.length ==0){
                        file.delete();
                        return;
                    }
                    for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                        this.deleteFile(files[i]); // 把每个文件用这个方法进行迭代
                    }
                }
                file.delete();
            }
        } else {
            Toast.makeText(context, "文件删除成功！", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Recycles the cached bitmap if the back handlers have not already done so.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitMap != null && !bitMap.isRecycled()) {
            bitMap.recycle();
        }
    }

    /**
     * Handles only the first Back event, ignoring auto-repeats. The view is cleared before the
     * bitmap is recycled, and the event is consumed after finish; other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (bitMap != null && !bitMap.isRecycled()) {
                folderDetailIv.setImageDrawable(null);
                bitMap.recycle();
                System.gc();
                Log.v("KEYBACK", "RECYCLE");
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
