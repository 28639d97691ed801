/*
 * Supplies the fragments for the top screen's ViewPager: an optional contents-map shortcut page,
 * then the menu page, then up to four icon pages. The constructor looks up fragments already held
 * by the FragmentManager under the pager's tags and reuses them after recreation. It gives each
 * one the drag layer and its page index. topNotIconPageNum counts the pages before the icon pages.
 * getCount and getItemPosition size the icon pages from launcher items stored in preferences.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.ContentsMapShortcutFragment;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.TopItemFragment;
import jp.co.norvemex.j2g.omotenashiIoT.TopMenuFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

public class TopActivityPageAdapter extends FragmentPagerAdapter
{
    /**
     * Four icon fragments are always built, even when getCount exposes fewer pages.
     */
    ArrayList<Fragment> arrayTopItemFragment;
    TopMenuFragment topMenuFragment;
    ContentsMapShortcutFragment contentsMapShortcutFragment;

    Context context;
    Activity activity;
    FragmentManager fragmentManager;
    /**
     * Number of leading pages that are not icon pages: 1 without the shortcut page, 2 with it.
     */
    int topNotIconPageNum=0;

    public TopActivityPageAdapter( Activity activity, FragmentManager fm, Context context , TopViewPagerDragLayer topDragLayer)
    {
        super( fm );
        this.context = context;
        this.activity = activity;
        this.fragmentManager = fm;
        int pageIndex = 0;

        if(context.getResources().getBoolean(R.bool.app_function_contents_map_shortcut)
                == true) {
            // pageIndex++ reads 0 and then advances, so the shortcut always sits at position 0.
            contentsMapShortcutFragment = (ContentsMapShortcutFragment) fm.findFragmentByTag(makeFragmentName(R.id.viewPager, pageIndex++));

            if (contentsMapShortcutFragment == null) {
                contentsMapShortcutFragment = new ContentsMapShortcutFragment();
            }
            contentsMapShortcutFragment.setDragLayer(topDragLayer);
            // pageIndex - 1 is the position just consumed by the tag lookup.
            contentsMapShortcutFragment.setPageIndex(pageIndex - 1);
        }

        topMenuFragment = (TopMenuFragment) fm.findFragmentByTag( makeFragmentName( R.id.viewPager , pageIndex++) );
        if ( topMenuFragment == null )
        {
            topMenuFragment = new TopMenuFragment();
        }
        topMenuFragment.setDragLayer(topDragLayer);
        topMenuFragment.setPageIndex(pageIndex-1);

        arrayTopItemFragment = new ArrayList<Fragment>();
        for(int i = 0 ; i < 4; i++ )
        {
            // Icon pages follow the leading pages: positions 1 to 4 without the shortcut, 2 to 5
            // with it.
            TopItemFragment topItemFragment = (TopItemFragment) fm.findFragmentByTag( makeFragmentName( R.id.viewPager , i + pageIndex) );
            if ( topItemFragment == null )
            {
                topItemFragment = new TopItemFragment();
            }
            topItemFragment.setDragLayer(topDragLayer);
            topItemFragment.setPageIndex(i + pageIndex);
            arrayTopItemFragment.add(topItemFragment);
        }
        topNotIconPageNum = pageIndex;
    }

    @Override
    public Fragment getItem( int position )
    {
        Fragment fragment = null;
        // After the constructor topNotIconPageNum is at least 1, so the final else returning null
        // is reached only if that count is 0.
        if (topNotIconPageNum > 1) {
            if (position == 0) {
                return contentsMapShortcutFragment;
            }
            if (position == 1) {
                return topMenuFragment;
            }
        } else if (topNotIconPageNum == 1) {
            if(position == 0) {
                return topMenuFragment;
            }
        } else {
            return fragment;
        }

        // Positions past the last icon page yield null; with two leading pages, position 3 maps to
        // arrayTopItemFragment index 1.
        if ( position < 4+topNotIconPageNum )
        {
            fragment = arrayTopItemFragment.get(position-topNotIconPageNum) ;
        }

        return fragment;
    }

    @Override public int getCount()
    {
        List<LauncherItem> listLauncuerItem = LauncherItemDataUtil.toLauncherItemArrayFromPreference(context);
        // The +1 adds a slot beyond the stored items before ceiling division: 6 items at 6 per
        // page give count 7 and 2 pages. The result is capped at four icon pages.
        int count = listLauncuerItem.size() + 1;
        int pageCount = (count + TopItemIconUtil.getItemIconPerPage(activity) - 1) / TopItemIconUtil.getItemIconPerPage(activity);

        return Math.min(pageCount + topNotIconPageNum, 4 + topNotIconPageNum);
    }

    /**
     * The menu and shortcut fragments are not in the icon list, so indexOf returns -1 and they
     * keep the default position. With 13 items at 6 per page, maxSize is 2, and the icon fragment
     * at index 3 gets POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object)
    {
        //ViewPagerを保存されているページ数+1まで更新
        //必要以上に更新が実行されないように制限をかける
        List<LauncherItem> listLauncuerItem = LauncherItemDataUtil.toLauncherItemArrayFromPreference(context);

        //アイコンのある最後のページのインデックス
        int maxSize = listLauncuerItem.size() / TopItemIconUtil.getItemIconPerPage(activity);

        //アイコンページは最大 4 (使っていないものを保持し続けない)
        maxSize = Math.min(maxSize, 3);

        //指定ページを更新(初期値はARRAYからのインデックス)
        return (arrayTopItemFragment.indexOf(object) > maxSize) ? POSITION_NONE : super.getItemPosition(object);
    }

    /**
     * Matches the tag FragmentPagerAdapter gives the fragments it adds when item ids equal
     * positions, which lets the constructor find them again.
     */
    private static String makeFragmentName( int viewId, long index )
    {
        return "android:switcher:" + viewId + ":" + index;
    }

    public void setRouteSearchButtonEnabled(boolean isEnaabled) {
        if(topMenuFragment != null) {
            topMenuFragment.setRouteSearchButtonEnabled(isEnaabled);
        }
    }

}
