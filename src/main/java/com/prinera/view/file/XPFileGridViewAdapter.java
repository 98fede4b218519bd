/*
 * Backs a grid of camera files, given as a JSONArray of objects read for "name", "type" and "url",
 * and adds two side tables keyed by name: extra info holding a thumbnail path and a size, and the
 * list of selected entries. getView binds each cell; when a name has no extra info it asks
 * W18DVToolApi.getFileExtInfos for it, and what addFileExt later stores makes the next bind show
 * the thumbnail and size. A background thread groups the files in gFileDirPath by byte size, and
 * getView uses that map to mark cells whose file seems to exist locally already. Selection accepts
 * only names that have extra info, and getSelectedSize sums the sizes from that info.
 */
package com.prinera.view.file;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dv2.R;
import com.dv2.util.GLog;
import com.dv2.util.GlobalParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.weapons18.api.W18DVToolApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPFileGridViewAdapter extends BaseAdapter {
    private final String TAG = "XPFileGridViewAdapter";

    private Context context;
    /**
     * Each entry is a JSONObject that may also carry "url_thumb_pic" and "url_sec_video";
     * setgListFile swaps a null array for an empty one.
     */
    private JSONArray gListFile;
    /**
     * Holds the same JSONObject instances found in gListFile, and lookups match them by "name"
     * only.
     */
    private List<JSONObject> gListFileSelected;
    /**
     * Maps a file size, written as a decimal string, to the names of the files in gFileDirPath
     * with that size; null until the first scan finishes, after which the scan thread replaces it
     * whole.
     */
    private Map<String, ArrayList<String>> mapLocalFileSizeStr2Name = null;
    public ArrayList<String> aryDownloadedNames;
    public ArrayList<String> aryDownloadErrNames;
    /**
     * Extra info per file name, each a JSONObject with "thumburl" and an Integer "size"; created
     * in the constructor.
     */
    private Map<String,JSONObject> gListFileExt;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    /**
     * When true, every cell shows a selection marker and selected cells get the highlight colour.
     */
    private boolean isEdit = false;

    private String gFileDirPath;

    /**
     * Message code the scan thread posts so that notifyDataSetChanged runs on the handler's thread
     * rather than the worker.
     */
    private final int MSG_NOTIFYALL = 49153;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the adapter, so
     * construction has to happen on a Looper thread such as the main one.
     */
    private Handler gHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==MSG_NOTIFYALL){
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Redraws every cell so the selection markers appear or vanish at once.
     */
    public void setEdit(boolean isEdit){
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, and keeps the current selection, so entries picked from
     * an earlier list stay counted until cleared.
     */
    public void setgListFile(JSONArray gListFile){
        this.gListFile = gListFile;
        if(this.gListFile==null)
            this.gListFile = new JSONArray();
        if(this.gListFileSelected==null)
            this.gListFileSelected = new ArrayList<JSONObject>();
    }

    /**
     * Notifies only when something was removed; afterwards every bound cell asks for its extra
     * info again.
     */
    public void clearExtInfo(){
        if(gListFileExt!=null&&gListFileExt.size()>0){
            gListFileExt.clear();
            notifyDataSetChanged();
        }
    }

    public void cleargSelectedInfo(){
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            gListFileSelected.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles the item at index. An item is added only when extra info exists for its name. The
     * selected entry is removed by name, so it goes even after gListFile was replaced.
     */
    public int addFileSelected(int index){
        try {
            // An index with no value makes JSONArray.get throw JSONException, which is caught, so
            // the selection stays as it was and its size is returned.
            JSONObject tmpObj = (JSONObject)gListFile.get(index);
            String tmpName = tmpObj.getString("name");
            if(isIngListFileSelected(tmpName)){
                gListFileSelected.remove(getFileSelected(tmpName));
            }else{
                if(gListFileExt!=null) {
                    if (gListFileExt.get(tmpName) != null )
                        gListFileSelected.add(tmpObj);
                }
            }
            notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns the count after the toggle, e.g. three selected and an already selected item
        // toggled gives 2.
        return gListFileSelected.size();
    }

    /**
     * Rebuilds the selection from the whole list, skipping names without extra info; a
     * JSONException mid-loop keeps the entries added so far. An empty list returns 0 without
     * touching the current selection.
     */
    public int selectAll(){
        if(gListFile!=null&&gListFile.length()>0){
            gListFileSelected.clear();
            try {
                for(int i=0;i<gListFile.length();i++) {
                    JSONObject tmpObj = gListFile.getJSONObject(i);
                    String tmpName = tmpObj.getString("name");
                    if(gListFileExt!=null) {
                        if (gListFileExt.get(tmpName) != null )
                            gListFileSelected.add(tmpObj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyDataSetChanged();
            return gListFileSelected.size();
        }
        return 0;
    }
    public int selectNone(){
        gListFileSelected.clear();
        notifyDataSetChanged();
        return 0;
    }

    /**
     * Returns 0 for an empty selection and otherwise its size.
     */
    public int getSelectedCnt(){
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            return gListFileSelected.size();
        }
        return 0;
    }

    /**
     * Sums the extra-info "size" of each selected item; when withoutLocalFile is true, items whose
     * name exists as a file in gFileDirPath are left out. Example: A of 1000 and B of 2000
     * selected, B on disk, gives 1000 with true and 3000 with false.
     */
    public long getSelectedSize(boolean withoutLocalFile){
        long tmpOutSize = 0;
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            try {
                for (int i = 0; i < gListFileSelected.size(); i++) {
                    JSONObject itemObj = gListFileSelected.get(i);
                    String itemName = itemObj.getString("name");
                    JSONObject itemExtObj = gListFileExt.get(itemName);
                    if(itemExtObj!=null){
                        if(withoutLocalFile){
                            String localFilePath = gFileDirPath+ File.separator +itemName;
                            File tFile = new File(localFilePath);
                            if (tFile.exists()) {
                                continue;
                            }
                        }
                        // The size is read as an int and then widened, and a JSONException here
                        // ends the loop with the partial sum.
                        long tmpSize = itemExtObj.getInt("size");
                        tmpOutSize+=tmpSize;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmpOutSize;
    }

    /**
     * Linear scan by "name", so each call costs one pass over the selection.
     */
    public boolean isIngListFileSelected(String fileName){
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            try {
                for(int i=0;i<gListFileSelected.size();i++){
                    JSONObject tmpObj = gListFileSelected.get(i);
                    String tmpName = tmpObj.getString("name");
                    if(tmpName.equals(fileName)){
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first selected entry with that name, or null when none matches, which
     * List.remove then treats as absent.
     */
    private JSONObject getFileSelected(String fileName){
        JSONObject outObj = null;
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            try {
                for(int i=0;i<gListFileSelected.size();i++){
                    JSONObject tmpObj = gListFileSelected.get(i);
                    String tmpName = tmpObj.getString("name");
                    if(tmpName.equals(fileName)){
                        return tmpObj;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return outObj;
    }

    /**
     * Adds the first list entry with that name without checking extra info or whether it is
     * already selected; returns the new selection size, or -1 when no name matches.
     */
    private int addFileSelected(String fileName){
        int outIndex = -1;
        if(gListFile!=null&&gListFile.length()>0){
            try {
                for(int i=0;i<gListFile.length();i++){
                    JSONObject tmpObj = (JSONObject)gListFile.get(i);
                    String tmpName = tmpObj.getString("name");
                    if(tmpName.equals(fileName)){
                        gListFileSelected.add(tmpObj);
                        outIndex = gListFileSelected.size();
                        return outIndex;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return outIndex;
    }

    /**
     * The key must equal an item's "name", since getView, the selection methods and
     * getSelectedSize all look up extra info by name; no notify follows, so the caller refreshes
     * the grid.
     */
    public void addFileExt(String gFileUrl,JSONObject gFileExt){
        if(gListFileExt==null){
            return;
        }
        if(gListFileExt.containsKey(gFileUrl)){
            gListFileExt.remove(gFileUrl);
        }
        gListFileExt.put(gFileUrl,gFileExt);
    }


    /**
     * Counts selected entries whose "type" is exactly "photo"; any other type is counted here by
     * neither this nor the video count.
     */
    public int getCntFileSelectedPhoto(){
        int tmpCnt = 0;
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            try {
                for(int i=0;i<gListFileSelected.size();i++){
                    JSONObject tmpObj = gListFileSelected.get(i);
                    String tmpType = tmpObj.getString("type");
                    if(tmpType.equals("photo")){
                        tmpCnt++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmpCnt;
    }

    public int getCntFileSelectedVideo(){
        int tmpCnt = 0;
        if(gListFileSelected!=null&&gListFileSelected.size()>0){
            try {
                for(int i=0;i<gListFileSelected.size();i++){
                    JSONObject tmpObj = gListFileSelected.get(i);
                    String tmpType = tmpObj.getString("type");
                    if(tmpType.equals("video")){
                        tmpCnt++;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return tmpCnt;
    }

    /**
     * Setting the folder also starts a new background scan, whose result redraws the grid when
     * ready.
     */
    public void setFileDirPath(String filePath){
        gFileDirPath = filePath;
        refreshMapLocalFileSize2Name();

    }

    public void refreshMapLocalFileSize2Name(){
        newthread_Refresh_mapLocalFileSizeStr2Name();
    }

    // Groups the names of the local files by their size, then refreshes the grid
    private void newthread_Refresh_mapLocalFileSizeStr2Name(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, ArrayList<String>> tmpMap = new HashMap<String, ArrayList<String>>();
                // listFiles gives null when the path is not a readable directory, and the empty
                // array that replaces it yields an empty map.
                File[] tmpListFile = (new File(gFileDirPath)).listFiles();
                if(tmpListFile==null)
                    tmpListFile = new File[0];
                int tmpLFileSize = tmpListFile.length;
                // Sizes already seen, the same set as tmpMap's keys. Example: a.mp4 and b.jpg of
                // 500 bytes and c.jpg of 700 give "500" mapped to [b.jpg, a.mp4] and "700" to
                // [c.jpg], since the loop runs from the last file back.
                ArrayList<String> tmpAryList = new ArrayList<>();
                File tmpFile;
                String tmpName,tmpSize;
                for (int i=tmpLFileSize-1;i>=0; i--) {
                    tmpFile = tmpListFile[i];
                    tmpName = tmpFile.getName();
                    tmpSize = tmpFile.length()+"";
                    if(tmpAryList.contains(tmpSize)){
                        ArrayList<String> tmpList = tmpMap.get(tmpSize);
                        if(tmpList!=null){
                            tmpList.add(tmpName);
                            tmpMap.put(tmpSize,tmpList);
                        }
                    }else{
                        tmpAryList.add(tmpSize);
                        ArrayList<String> tmpList = new ArrayList<>();
                        tmpList.add(tmpName);
                        tmpMap.put(tmpSize,tmpList);
                    }
                }
                // The finished map is published by one reference assignment, so getView sees
                // either the old map or the complete new one.
                mapLocalFileSizeStr2Name = tmpMap;
                GLog.d(TAG,"mapLocalFileSizeStr2Name:"+mapLocalFileSizeStr2Name);
                gHandler.sendEmptyMessage(MSG_NOTIFYALL);
            }
        }).start();
    }

    /**
     * Loading, empty-URI and failed images all fall back to the default drawable; images are
     * cached in memory and on disk, and the displayer uses a corner radius of 0.
     */
    public XPFileGridViewAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = ImageLoader.getInstance();

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.xp_file_default_img)
                .showImageForEmptyUri(R.drawable.xp_file_default_img)
                .showImageOnFail(R.drawable.xp_file_default_img)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        gListFileExt = new HashMap<String,JSONObject>();

        if(gListFileSelected==null)
            gListFileSelected = new ArrayList<JSONObject>();
    }

    @Override
    public int getCount() {
        if(gListFile==null)
            return 0;
        return gListFile.length();
    }

    /**
     * Returns null for an empty list, and also for a position with no value, after the caught
     * JSONException.
     */
    @Override
    public Object getItem(int position) {
        if(gListFile!=null&&gListFile.length()>0) {
            try {
                return gListFile.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    /**
     * Scratch fields shared by all getView calls; they hold the current cell's values only, which
     * works because binding runs on one thread.
     */
    String gTmpType,gTmpName,gTmpUrl,gTmpThumbUrl,gTmpSizeStr,gTmpLocalUrl;
    int gTmpSize;
    JSONObject gTmpObj;
    JSONObject gTmpObjExt;
    String gTmpVideoThumbUrl;
    String gTmpSecVideoUrl;
    File gTmpFileLocal;
    private ChildViewHolder childHolder = null;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        childHolder = null;
        // A new view gets its children found once and stored as the tag; a recycled one reuses
        // that holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.layout_xp_filegridview_item, null);
            childHolder = new ChildViewHolder();
            childHolder.item_bg = convertView.findViewById(R.id.item_bg);
            childHolder.item_content = convertView.findViewById(R.id.item_content);
            childHolder.item_img = convertView.findViewById(R.id.item_img);
            childHolder.item_selected = convertView.findViewById(R.id.item_selected);
            childHolder.item_videotag = convertView.findViewById(R.id.item_videotag);
            childHolder.item_localtag = convertView.findViewById(R.id.item_localtag);
            childHolder.item_file_name = convertView.findViewById(R.id.item_file_name);
            childHolder.item_file_size = convertView.findViewById(R.id.item_file_size);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildViewHolder) convertView.getTag();
        }

        // Cell and content sizes are set on every bind from GlobalParams, so recycled views follow
        // the current values.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GlobalParams.ALBUM_ITEM_WIDTH, GlobalParams.ALBUM_ITEM_WIDTH);
        childHolder.item_bg.setLayoutParams(params);
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams)
                childHolder.item_content.getLayoutParams();
        childParams.width = GlobalParams.ALBUM_ITEM_CONTENT_WIDTH;
        childParams.height = GlobalParams.ALBUM_ITEM_CONTENT_WIDTH;
        childHolder.item_content.setLayoutParams(childParams);
        if(gListFile!=null&&gListFile.length()>0){
            try{
                gTmpObj = (JSONObject) this.gListFile.get(position);
                gTmpType = (String) gTmpObj.get("type");
                gTmpUrl = gTmpObj.getString("url");
                if(gTmpType.equals("video")) {
                    childHolder.item_videotag.setVisibility(View.VISIBLE);
                }else{
                    childHolder.item_videotag.setVisibility(View.GONE);
                }
                gTmpName = (String) gTmpObj.get("name");
                childHolder.item_file_name.setText(gTmpName);
                // Size text and image are reset first because a recycled view still shows the
                // previous file's values.
                gTmpSize = 0;gTmpSizeStr="";
                childHolder.item_file_size.setText(gTmpSizeStr);childHolder.item_file_size.setVisibility(View.GONE);
                childHolder.item_img.setImageResource(R.drawable.xp_file_default_img);
                if(gListFileExt.containsKey(gTmpName)){
                    gTmpObjExt = gListFileExt.get(gTmpName);
                    gTmpThumbUrl = gTmpObjExt.getString("thumburl");
                    // The size must be stored as an Integer; any other Number fails this cast and
                    // ends in the generic catch with the rest of the cell unset.
                    gTmpSize = (int)gTmpObjExt.get("size");
                    if(gTmpSize>0)
                        gTmpSizeStr = GlobalParams.fileSizeLongToString(gTmpSize);
                    childHolder.item_file_size.setText(gTmpSizeStr);childHolder.item_file_size.setVisibility(View.VISIBLE);
                    imageLoader.displayImage("file:///"+gTmpThumbUrl,
                            childHolder.item_img, options);
                }else{
                    // Without extra info the cell shows the default image, and each bind of it
                    // sends a new request until addFileExt stores the result.
                    childHolder.item_img.setBackground(context.getResources().getDrawable(R.drawable.xp_file_default_img));
                    if(gTmpObj.has("url_thumb_pic")){
                        gTmpVideoThumbUrl = gTmpObj.getString("url_thumb_pic");
                    }else{
                        // Missing optional URLs are passed to the request as empty strings.
                        gTmpVideoThumbUrl = "";
                    }
                    if(gTmpObj.has("url_sec_video")){
                        gTmpSecVideoUrl = gTmpObj.getString("url_sec_video");
                    }else{
                        gTmpSecVideoUrl = "";
                    }
                    W18DVToolApi.getFileExtInfos(gTmpName,gTmpUrl,gTmpVideoThumbUrl,gTmpSecVideoUrl);
                }

                childHolder.item_content.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                if(!isEdit) {
                    childHolder.item_selected.setVisibility(View.GONE);
                }else{
                    childHolder.item_selected.setVisibility(View.VISIBLE);
                    childHolder.item_selected.setBackgroundResource(R.drawable.xp_file_file_item_not_selected);
                    // Selected cells get the main colour behind the content and the selected
                    // marker in place of the empty one.
                    if(gListFileSelected!=null){
                        if(isIngListFileSelected(gTmpName)) {
                            childHolder.item_content.setBackgroundColor(context.getResources().getColor(R.color.color_main));
                            childHolder.item_selected.setBackgroundResource(R.drawable.xp_file_file_item_selected);
                        }
                    }
                }

                childHolder.item_localtag.setVisibility(View.GONE);

                // A URL that contains the local folder path marks the item as already local.
                if(gTmpUrl.contains(gFileDirPath)){
                    childHolder.item_localtag.setVisibility(View.VISIBLE);
                }else{
                    // A local file of the same size whose base name matches marks the item as local
                    if(mapLocalFileSizeStr2Name!=null){
                        // gTmpSize is still 0 when no extra info exists, so such items are
                        // compared only with local files of zero bytes.
                        ArrayList<String> tmpList = mapLocalFileSizeStr2Name.get(""+gTmpSize);
                        if(tmpList!=null&&tmpList.size()>0){
                            for(int i=0;i<tmpList.size();i++){
                                String tName = tmpList.get(i);
                                // Strips the last extension, e.g. "A001.MP4" gives "A001". A local
                                // "A001.jpg" of the same size then matches in either direction.
                                // A dot-file such as ".nomedia" has an empty base name, which no
                                // name is taken to contain.
                                String tPre = tName!=null&&tName.contains(".")?tName.substring(0,tName.lastIndexOf(".")):tName;
                                String gTmpNameP = gTmpName!=null&&gTmpName.contains(".")?gTmpName.substring(0,gTmpName.lastIndexOf(".")):gTmpName;
                                // Either the remote name contains the local base name or the local
                                // name contains the remote base name. Example: remote "A001.MP4"
                                // and local "A001_1.MP4" of equal size match because "A001_1.MP4"
                                // contains "A001".
                                if(gTmpName!=null&&tPre!=null&&tName!=null&&(!tPre.isEmpty()&&gTmpName.contains(tPre)||tName.contains(gTmpNameP))) {
                                    GLog.d(TAG,"test localtag gTmpName:"+gTmpName+" pre:"+tPre+" tName:"+tName);
                                    childHolder.item_localtag.setVisibility(View.VISIBLE);
                                    // Returns at the first match; no later step of the bind is
                                    // skipped by this, as the check is the last step.
                                    return convertView;
                                }
                            }
                        }
                    }
                }

            }catch (JSONException e){
                e.printStackTrace();
            }catch (Exception e){
                GLog.d("~~~~");
            }
        }
        return convertView;
    }

    /**
     * Holds the child views of one cell so a recycled view skips findViewById.
     */
    public static class ChildViewHolder {
        private RelativeLayout item_bg;
        private RelativeLayout item_content;
        private ImageView item_img;
        private ImageView item_selected;
        private ImageView item_videotag;
        private ImageView item_localtag;
        private TextView item_file_name;
        private TextView item_file_size;
    }

    /**
     * Returns the adapter's own list, so changes made through it show up only after a notify.
     */
    public JSONArray getgListFile() {
        return gListFile;
    }

    /**
     * Returns the map itself; entries put into it directly bypass addFileExt and get no notify.
     */
    public Map<String, JSONObject> getgListFileExt() {
        return gListFileExt;
    }

    /**
     * Returns the live selection list that the selection methods read and change.
     */
    public List<JSONObject> getgListFileSelected() {
        return gListFileSelected;
    }

}
