/*
 * Static bridge between the scripting side and MessageFragment. Each of the four entry points
 * moves onto the activity's UI thread, finds the fragment by its tag and forwards the call; if no
 * fragment is found, it prints a line and does nothing. Events travel the other way through
 * sendEvent, which maps an eEvent to a receiver method name and delivers the payload with
 * UnityPlayer.UnitySendMessage. The receiving object is the name saved by registerUnityObject;
 * s_obj stays null until that is called, and a later call replaces it.
 */
package com.galnotra.development.avatarlibrary.invitation;

import android.app.Activity;
import android.app.Fragment;

import com.unity3d.player.UnityPlayer;

//包括Invitation和Error Message。
public class MessageHelper
{
    /**
     * Name of the object that receives every event; the last registration wins.
     */
    static String s_obj;
    static void registerUnityObject(String obj)
    {
        s_obj = obj;
    }

    /**
     * runOnUiThread is used because the fragment's views may only be touched on the UI thread.
     * When the caller is already on that thread, the Runnable runs at once. The arguments are
     * declared final so the Runnable can capture them.
     */
    static void addInvitation(final Activity activity, final String json, final boolean bgClick, final boolean closeClick,
                              final boolean destroyInSeconds, final float destroyTime)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(MessageFragment.TAG);
                if(fragment == null) {
                    System.out.println("MessageHelper MessageFragment is null");
                }
                else
                {
                    // The instanceof check skips the call if some other fragment type holds the
                    // same tag.
                    if (fragment instanceof MessageFragment){
                        ((MessageFragment)fragment).addInvitation(json, bgClick, closeClick, destroyInSeconds, destroyTime);
                    }
                }
            }
        });
    }

    /**
     * Same UI-thread lookup as addInvitation, forwarding removal of the card with this inviteID.
     */
    static void destroyInvitation(final Activity activity, final String inviteID)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(MessageFragment.TAG);
                if(fragment == null) {
                    System.out.println("MessageHelper MessageFragment is null");
                }
                else
                {
                    if (fragment instanceof MessageFragment){
                        ((MessageFragment)fragment).destroyInvitation(inviteID);
                    }
                }
            }
        });
    }

    /**
     * Same UI-thread lookup, forwarding the text to the fragment's single error card.
     */
    static void addErrorMessage(final Activity activity, final String content)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(MessageFragment.TAG);
                if (fragment == null){
                    System.out.println("MessageHelper MessageFragment is null");
                }
                else
                {
                    if (fragment instanceof MessageFragment){
                        ((MessageFragment)fragment).addErrorMessage(content);
                    }
                }
            }
        });
    }

    /**
     * Same UI-thread lookup, forwarding removal of the error card if one is shown.
     */
    static void destroyErrorMessage(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = activity.getFragmentManager().findFragmentByTag(MessageFragment.TAG);
                if (fragment == null){
                    System.out.println("MessageHelper MessageFragment is null");
                }
                else
                {
                    if (fragment instanceof MessageFragment) {
                        ((MessageFragment)fragment).destroyErrorMessage();
                    }
                }
            }
        });
    }


    /**
     * Each constant maps to exactly one receiver method name in sendEvent.
     */
    public enum eEvent
    {
        kClose,             //关闭按钮被点击.
        kBackground,        //背景区域被点击
        kJoin,              //接受被点击
        kReject,            //拒绝被点击
        kAddToDestroy,      //时间到了自动销毁
        kRemoveAutoDestroy, //因为被点击了接受，该项Invitation现在需要被人确认，不是自动销毁的了。
    }
    /**
     * The second argument is passed on as it is. For most events it is the invite JSON, but
     * kRemoveAutoDestroy carries the bare inviteID and kAddToDestroy carries a small object with
     * inviteID and duration.
     */
    static void sendEvent(eEvent event, String inviteJson)
    {
        String messageFunc = null;
        switch (event)
        {
            case kAddToDestroy:
                messageFunc = "addAutoDestroy";
                break;
            case kBackground:
                messageFunc = "backgroundClick";
                break;
            case kClose:
                messageFunc = "closeInvitation";
                break;
            case kJoin:
                messageFunc = "joinInvitation";
                break;
            case kReject:
                messageFunc = "rejectInvitation";
                break;
            case kRemoveAutoDestroy:
                messageFunc = "removeDestroyTask";
                break;
        }

        // A message is sent only when the event was mapped to a method name.
        if (messageFunc != null && !messageFunc.isEmpty())
            UnityPlayer.UnitySendMessage(s_obj, messageFunc, inviteJson);
    }
}
