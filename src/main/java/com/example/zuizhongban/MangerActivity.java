/*
 * Tab host that shows MainFragment and MsgFragment in a ViewPager linked to a TabLayout. It
 * extends MainTabActivity, but after the superclass onCreate runs it replaces the content view
 * with its own layout. setCurrent lets other code switch pages by index.
 */
package com.example.zuizhongban;

import android.os.Bundle;

import com.example.zuizhongban.activity.MainTabActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.zuizhongban.util.TabViewPagerAdapter;
import com.google.android.material.tabs.TabLayout;
import com.gyf.barlibrary.ImmersionBar;

import java.util.ArrayList;
import java.util.List;

public class MangerActivity extends MainTabActivity {

    private ViewPager vp_main;
    private TabLayout tab_main;

    private List<Fragment> mFragments;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manger);
        vp_main = findViewById(R.id.vp_main);
        tab_main = findViewById(R.id.tab_main);
        mFragments=new ArrayList<>();
        ImmersionBar.with(this).init();
        mFragments.add(new MainFragment());
        mFragments.add(new MsgFragment());
        TabViewPagerAdapter adapter=new TabViewPagerAdapter(getSupportFragmentManager(),mFragments);
        vp_main.setAdapter(adapter);
        // A limit of 2 with only two pages keeps both pages loaded while switching.
        vp_main.setOffscreenPageLimit(2);
        tab_main.setupWithViewPager(vp_main);
        // getTabAt works only after setupWithViewPager has created one tab per adapter page.
        // Indices 0 and 1 match the two fragments added above.
        tab_main.getTabAt(0).setIcon(R.drawable.tab_select_main).setText("首页");
        tab_main.getTabAt(1).setIcon(R.drawable.tab_select_moudle).setText("我的");

    }

    /**
     * Valid indices are 0 and 1. ViewPager clamps other values, so -1 shows page 0 and 5 shows
     * page 1.
     */
    public void setCurrent(int i){
        vp_main.setCurrentItem(i);
    }
}
