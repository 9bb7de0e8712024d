/*
 * Connects layout resources and their root view tags to the generated binding classes.
 * getDataBinder turns a layout resource id into a small case number through layoutIds. It then
 * picks the portrait or landscape binding by matching the root view's tag string exactly.
 * getLayoutId runs the other way, from a tag string to the layout resource id, through
 * InnerLayoutIdLookup. convertBrIdToString names binding variable ids, and collectDependencies
 * returns the base-adapters library's mapper as the one dependency. All lookup tables are static,
 * filled once when their class is initialized and only read afterwards.
 */
package com.zenvino.androidmediaplayer;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.zenvino.androidmediaplayer.databinding.ActivityAudioBindingImpl;
import com.zenvino.androidmediaplayer.databinding.ActivityAudioBindingLandImpl;
import com.zenvino.androidmediaplayer.databinding.AudioExtraButtonsBindingImpl;
import com.zenvino.androidmediaplayer.databinding.AudioExtraButtonsBindingLandImpl;
import com.zenvino.androidmediaplayer.databinding.AudioInfoBindingImpl;
import com.zenvino.androidmediaplayer.databinding.AudioPlayerBindingImpl;
import com.zenvino.androidmediaplayer.databinding.AudioSeekbarBindingImpl;
import com.zenvino.androidmediaplayer.databinding.MainBindingImpl;
import com.zenvino.androidmediaplayer.databinding.MainLogoTitleBindingImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioBindingImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioBindingLandImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioButtonsBindingImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioInfoBindingImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioLogoTitleBindingImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioLogoTitleBindingLandImpl;
import com.zenvino.androidmediaplayer.databinding.NetradioTimebarBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Maps each R.layout id to a case number from 1 to 12, which the switch in getDataBinder uses.
     * SparseIntArray.get returns 0 for a missing key, so 0 is kept free to mean an unknown layout.
     */
    private static final SparseIntArray layoutIds;
    static {
        layoutIds = new SparseIntArray(12);
        layoutIds.put(R.layout.activity_audio,1);
        layoutIds.put(R.layout.audio_extra_buttons,2);
        layoutIds.put(R.layout.audio_info,3);
        layoutIds.put(R.layout.audio_player,4);
        layoutIds.put(R.layout.audio_seekbar,5);
        layoutIds.put(R.layout.main,6);
        layoutIds.put(R.layout.main_logo_title,7);
        layoutIds.put(R.layout.netradio,8);
        layoutIds.put(R.layout.netradio_buttons,9);
        layoutIds.put(R.layout.netradio_info,10);
        layoutIds.put(R.layout.netradio_logo_title,11);
        layoutIds.put(R.layout.netradio_timebar,12);
    }
    /**
     * Builds the binding for a single inflated root view. For example, R.layout.netradio maps to
     * case 8, where the tag "layout-land/netradio_0" gives NetradioBindingLandImpl,
     * "layout/netradio_0" gives NetradioBindingImpl, and any other tag throws
     * IllegalArgumentException. A layout missing from layoutIds returns null without reading the
     * tag.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        int localizedLayoutId = layoutIds.get(layoutId);
        // Only layouts found in the table continue. For them a tag is required, because it is the
        // only input that tells the portrait and landscape bindings apart.
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  1:{
                    // Both tag checks are exact string matches, so at most one can succeed and
                    // their order does not change the result.
                    if("layout-land/activity_audio_0".equals(tag)) {
                        return new ActivityAudioBindingLandImpl(bindingComponent, view);
                    }
                    if("layout/activity_audio_0".equals(tag)) {
                        return new ActivityAudioBindingImpl(bindingComponent, view);
                    }
                    // Reached when the tag names neither variant of activity_audio, such as a tag
                    // belonging to another layout; the received tag is put in the message.
                    throw new IllegalArgumentException("The tag for activity_audio is invalid. Received: " + tag);
                }
                case  2:{
                    if("layout-land/audio_extra_buttons_0".equals(tag)) {
                        return new AudioExtraButtonsBindingLandImpl(bindingComponent, view);
                    }
                    if("layout/audio_extra_buttons_0".equals(tag)) {
                        return new AudioExtraButtonsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_extra_buttons is invalid. Received: " + tag);
                }
                case  3:{
                    // Only a portrait tag is accepted here, since audio_info has a single binding
                    // class; a landscape tag falls through to the exception.
                    if("layout/audio_info_0".equals(tag)) {
                        return new AudioInfoBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_info is invalid. Received: " + tag);
                }
                case  4:{
                    if("layout/audio_player_0".equals(tag)) {
                        return new AudioPlayerBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_player is invalid. Received: " + tag);
                }
                case  5:{
                    if("layout/audio_seekbar_0".equals(tag)) {
                        return new AudioSeekbarBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for audio_seekbar is invalid. Received: " + tag);
                }
                case  6:{
                    if("layout/main_0".equals(tag)) {
                        return new MainBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for main is invalid. Received: " + tag);
                }
                case  7:{
                    if("layout/main_logo_title_0".equals(tag)) {
                        return new MainLogoTitleBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for main_logo_title is invalid. Received: " + tag);
                }
                case  8:{
                    // Portrait is tested before landscape here, unlike cases 1, 2 and 11, which
                    // makes no difference because the matches are exact.
                    if("layout/netradio_0".equals(tag)) {
                        return new NetradioBindingImpl(bindingComponent, view);
                    }
                    if("layout-land/netradio_0".equals(tag)) {
                        return new NetradioBindingLandImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for netradio is invalid. Received: " + tag);
                }
                case  9:{
                    if("layout/netradio_buttons_0".equals(tag)) {
                        return new NetradioButtonsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for netradio_buttons is invalid. Received: " + tag);
                }
                case  10:{
                    if("layout/netradio_info_0".equals(tag)) {
                        return new NetradioInfoBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for netradio_info is invalid. Received: " + tag);
                }
                case  11:{
                    if("layout-land/netradio_logo_title_0".equals(tag)) {
                        return new NetradioLogoTitleBindingLandImpl(bindingComponent, view);
                    }
                    if("layout/netradio_logo_title_0".equals(tag)) {
                        return new NetradioLogoTitleBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for netradio_logo_title is invalid. Received: " + tag);
                }
                case  12:{
                    if("layout/netradio_timebar_0".equals(tag)) {
                        return new NetradioTimebarBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for netradio_timebar is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    /**
     * Multi-root variant: a null or empty array gives null, and only the first view's tag is
     * checked. The switch has no cases, so a known layout with a tagged first view still returns
     * null, while an untagged first view throws.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
            }
        }
        return null;
    }

    /**
     * Reverse lookup from a root view tag to its layout resource id. Both variant tags of a layout
     * give the same id; for example, "layout-land/netradio_0" and "layout/netradio_0" both give
     * R.layout.netradio. A null or unknown tag gives 0.
     */
    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.layoutIds.get(tag);
        // The null check comes before unboxing, since unboxing a null Integer would throw
        // NullPointerException.
        return tmpVal == null ? 0 : tmpVal;
    }

    /**
     * Only id 0 is registered, under the name "_all"; SparseArray.get returns null for every other
     * id.
     */
    @Override
    public String convertBrIdToString(int id) {
        return InnerBrLookup.brNames.get(id);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Fully qualified because this class has the same simple name, DataBinderMapperImpl.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Nested holder, so brNames is built the first time convertBrIdToString touches it rather than
     * when the outer class loads.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> brNames = new SparseArray<>(2);

        static {
            brNames.put(0, "_all");
        }
    }

    /**
     * Holds sixteen tags for the twelve layouts; activity_audio, audio_extra_buttons, netradio and
     * netradio_logo_title each have a landscape and a portrait tag. Each key must match a tag
     * string tested in getDataBinder, or a tag would resolve here yet be rejected there.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> layoutIds;

        static {
            layoutIds = new HashMap<String, Integer>(16);
            layoutIds.put("layout-land/activity_audio_0", R.layout.activity_audio);
            layoutIds.put("layout/activity_audio_0", R.layout.activity_audio);
            layoutIds.put("layout-land/audio_extra_buttons_0", R.layout.audio_extra_buttons);
            layoutIds.put("layout/audio_extra_buttons_0", R.layout.audio_extra_buttons);
            layoutIds.put("layout/audio_info_0", R.layout.audio_info);
            layoutIds.put("layout/audio_player_0", R.layout.audio_player);
            layoutIds.put("layout/audio_seekbar_0", R.layout.audio_seekbar);
            layoutIds.put("layout/main_0", R.layout.main);
            layoutIds.put("layout/main_logo_title_0", R.layout.main_logo_title);
            layoutIds.put("layout/netradio_0", R.layout.netradio);
            layoutIds.put("layout-land/netradio_0", R.layout.netradio);
            layoutIds.put("layout/netradio_buttons_0", R.layout.netradio_buttons);
            layoutIds.put("layout/netradio_info_0", R.layout.netradio_info);
            layoutIds.put("layout-land/netradio_logo_title_0", R.layout.netradio_logo_title);
            layoutIds.put("layout/netradio_logo_title_0", R.layout.netradio_logo_title);
            layoutIds.put("layout/netradio_timebar_0", R.layout.netradio_timebar);
        }
    }
}
