/*
 * Backs a two-level tree view with a list of sportListData3 records. Each record is a group
 * labelled by its start date, and each entry of its motion-info list is a child JsonObject.
 * getChildView picks one of four row layouts from the child's position in its group. It then fills
 * distance, duration, steps, heart rate and start time from JSON fields, stripping the quotes that
 * JsonElement.toString adds around string values. A row's delete button only sends the group and
 * child positions on two handlers; delete(int, int) is what removes the entry and invalidates the
 * view.
 */
package com.melvira.emphealth.views.treeView;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvira.emphealth.R;
import com.melvira.emphealth.datas.sportListData3;
import com.melvira.emphealth.util.timeUtil;
import com.google.gson.JsonObject;

import java.util.List;

public class TreeViewAdapter extends BaseTreeViewAdapter {
    private LayoutInflater mInflater;
    private List<sportListData3> sportList;
    /**
     * Both handlers get only a message code: groupHandler the group position, then childHandler
     * the child position, sent back to back from the same click.
     */
    private Handler groupHandler;
    private Handler childHandler;


    //构造方法传入父节点成员数组
    public TreeViewAdapter(Context context, TreeView treeView, List<sportListData3> sportList,
                           Handler groupHandler, Handler childHandler) {
        super(treeView);
        mInflater = LayoutInflater.from(context);
        this.sportList = sportList;
        this.groupHandler = groupHandler;
        this.childHandler = childHandler;
    }
    public void setData(List<sportListData3> sportList){
        this.sportList = sportList;
    }
    public int getId(int groupPosition,int childPosition){
        // String.valueOf on the JSON element keeps the quotes of a string value, so "\"42\""
        // becomes "42" and then 42; a missing key gives "null" and parseInt throws
        // NumberFormatException.
        return Integer.parseInt(String.valueOf(((JsonObject) sportList.get(groupPosition).getMotionInfos().get(childPosition)).get("v6MotionId")).replace("\"",""));
    }
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are returned as the raw list elements; getChildView and getId cast them to
        // JsonObject.
        return sportList.get(groupPosition).getMotionInfos().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Log.e("0506","chidren size:"+sportList.get(groupPosition).getMotionInfos().size());
        return sportList.get(groupPosition).getMotionInfos().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sportList.get(groupPosition).getStartDate();
    }

    @Override
    public int getGroupCount() {
        return sportList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Log.e("0506","groupPosition:"+groupPosition+"   childPosition:"+childPosition+"  isLastchild:"+isLastChild);
        // The first child uses r10 if it is also the last, else lt_rt; a later child uses lb_rb if
        // it is last, else r. The passed convertView is replaced every time, so getChildHolder
        // always finds no tag and builds a fresh holder.
        if(childPosition==0){
            if(isLastChild){
                convertView = mInflater.inflate(R.layout.list_item_view_r10,null);
            }else {
                convertView = mInflater.inflate(R.layout.list_item_view_lt_rt,null);
            }
        }else {
            if(isLastChild){
                convertView = mInflater.inflate(R.layout.list_item_view_lb_rb, null);
            }else {
                convertView = mInflater.inflate(R.layout.list_item_view_r,null);
            }
        }

        ChildHolder childHolder = getChildHolder(convertView);
        JsonObject sportList_child = (JsonObject)getChild(groupPosition,childPosition);
        // Distance is read as an integer and divided by 1000 with three decimals, e.g. 12345 gives
        // "12.345", shown large with a small kilometre suffix.
        String s = "<font color=\"#ff0e0e0e\"><big><big>"+
                String.format("%.3f",
                        Double.valueOf(Integer.parseInt(sportList_child.get("distance").toString().replace("\"",""))*1.0/1000))+"</big></big></font>"+
                "<font color=\"#ff0e0e0e\"><small><small>公里</small></small></font>";
        childHolder.livDistance.setText(Html.fromHtml(s));
        // motionDuration is parsed as an int and formatted by timeUtil.secToTime2; a non-numeric
        // value throws here.
        childHolder.livDuration.setText(timeUtil.secToTime2(Integer.parseInt(sportList_child.get("motionDuration").toString().replace("\"", ""))));
        childHolder.livStep.setText(sportList_child.get("steps").toString().replace("\"",""));
        childHolder.livHr.setText(sportList_child.get("avgHeart").toString().replace("\"", ""));
        // The lambda captures the positions this row was bound with, so a tap reports the row's
        // positions as of its last bind.
        childHolder.livDelete.setOnClickListener(v -> {
             Log.e("0506","g:"+groupPosition+"  c："+childPosition);
             groupHandler.sendEmptyMessage(groupPosition);
             childHandler.sendEmptyMessage(childPosition);
        });
        // The length is measured without the quotes of the JSON text. The displayed time is cut to
        // its first 19 characters.
        if((sportList_child.get("startTime").toString().replace("\"","").length())>19){
            childHolder.livTime.setText(sportList_child.get("startTime").toString().replace("\"","").substring(0,19));
        }else {
            childHolder.livTime.setText(sportList_child.get("startTime").toString().replace("\"",""));
        }
        return convertView;
    }

    /**
     * Reuses the holder stored in the view's tag, or creates one and stores it so later binds of
     * the same view skip the findViewById lookups.
     */
    private ChildHolder getChildHolder(final View convertView){
        ChildHolder childHolder = (ChildHolder)convertView.getTag();
        if(childHolder == null){
            childHolder = new ChildHolder(convertView);
            convertView.setTag(childHolder);
        }
        return childHolder;
    }

    /**
     * Removes the child by index from the group's motion-info list, then calls
     * notifyDataSetInvalidated so the tree redraws from the changed data.
     */
    void delete(int groupPosition,int childPosition){
        sportList.get(groupPosition).getMotionInfos().remove(childPosition);
        notifyDataSetInvalidated();
    }

    /**
     * Replaces the whole backing list, exactly as setData does.
     */
    public void delete(List<sportListData3> sportList){
        this.sportList = sportList;
    }
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows reuse the supplied view when there is one, unlike child rows.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.list_group_view,null);
        }

        GroupHolder groupHolder = getGroupHolder(convertView);
        groupHolder.name.setText(sportList.get(groupPosition).getStartDate());

        // fold1 is shown while the group is expanded and unfold1 while it is collapsed.
        if(isExpanded){
            groupHolder.indicator.setImageResource(R.drawable.fold1);
        }else{
            groupHolder.indicator.setImageResource(R.drawable.unfold1);
        }

        return convertView;
    }

    private GroupHolder getGroupHolder(final View convertView){
        GroupHolder groupHolder = (GroupHolder)convertView.getTag();
        if(groupHolder == null){
            groupHolder = new GroupHolder(convertView);
            convertView.setTag(groupHolder);
        }
        return groupHolder;
    }

    private class GroupHolder{
        TextView name;
        ImageView indicator;
        TextView onlineNum;

        public GroupHolder(View convertView){
            name = convertView.findViewById(R.id.group_name);
            indicator = convertView.findViewById(R.id.group_indicator);
            onlineNum = convertView.findViewById(R.id.online_count);
        }
    }

    private class ChildHolder{
        TextView livDistance;
        TextView livTime;
        TextView livHr;
        TextView livStep;
        TextView livDuration;
        Button livDelete;

        public ChildHolder(View convertView){
            livDistance = convertView.findViewById(R.id.livDistance);
            livTime = convertView.findViewById(R.id.livTime);
            livHr = convertView.findViewById(R.id.livHr);
            livStep = convertView.findViewById(R.id.livStep);
            livDuration = convertView.findViewById(R.id.livDuration);
            livDelete = convertView.findViewById(R.id.delete);
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void updateHeader(View headerView, int groupPosition, int childPosition, int alpha) {
        TextView headerTextView = headerView.findViewById(R.id.group_name);
        headerTextView.setText(sportList.get(groupPosition).getStartDate());
        headerView.setAlpha(alpha);
    }
}
