// Stand-in for com.lljjcoder.style.citypickerview.CityPickerView (city picker library, not served):
// a bottom dialog with province, city and district wheels over the data file
// com/lljjcoder/cities.json (a class-path resource); confirm calls onSelected, cancel calls onCancel.
package com.lljjcoder.style.citypickerview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CityPickerView {
    private Context context;
    private CityConfig config = new CityConfig.Builder().build();
    private OnCityItemClickListener listener;
    private final List<ProvinceBean> provinces = new ArrayList<>();

    public void init(Context context) {
        this.context = context;
        provinces.clear();
        try (InputStream in = CityPickerView.class.getResourceAsStream("/com/lljjcoder/cities.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray provinceArray = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < provinceArray.length(); i++) {
                JSONObject p = provinceArray.getJSONObject(i);
                JSONArray cityArray = p.getJSONArray("city");
                List<CityBean> cities = new ArrayList<>();
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject c = cityArray.getJSONObject(j);
                    JSONArray areaArray = c.getJSONArray("area");
                    List<DistrictBean> districts = new ArrayList<>();
                    for (int k = 0; k < areaArray.length(); k++) {
                        districts.add(new DistrictBean(areaArray.getString(k)));
                    }
                    cities.add(new CityBean(c.getString("name"), districts));
                }
                provinces.add(new ProvinceBean(p.getString("name"), cities));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("city data com/lljjcoder/cities.json is not readable", e);
        }
    }

    public void setConfig(CityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void showCityPicker() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        TextView cancel = button("取消");
        TextView confirm = button("确定");
        bar.addView(cancel);
        bar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(confirm);
        root.addView(bar);
        LinearLayout wheels = new LinearLayout(context);
        root.addView(wheels);
        final NumberPicker province = wheel(wheels);
        final NumberPicker city = wheel(wheels);
        final NumberPicker district = wheel(wheels);
        fill(province, provinces, config.isProvinceCyclic());
        fillCities(province, city, district);
        province.setOnValueChangedListener((picker, oldVal, newVal) -> fillCities(province, city, district));
        city.setOnValueChangedListener((picker, oldVal, newVal) -> fillDistricts(province, city, district));

        cancel.setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(d -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        confirm.setOnClickListener(v -> {
            ProvinceBean p = provinces.get(province.getValue());
            CityBean c = p.getCityList().get(city.getValue());
            DistrictBean d = c.getDistrictList().get(district.getValue());
            dialog.dismiss();
            if (listener != null) {
                listener.onSelected(p, c, d);
            }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private void fillCities(NumberPicker province, NumberPicker city, NumberPicker district) {
        fill(city, provinces.get(province.getValue()).getCityList(), config.isCityCyclic());
        fillDistricts(province, city, district);
    }

    private void fillDistricts(NumberPicker province, NumberPicker city, NumberPicker district) {
        CityBean c = provinces.get(province.getValue()).getCityList().get(city.getValue());
        fill(district, c.getDistrictList(), config.isDistrictCyclic());
    }

    private static void fill(NumberPicker picker, List<?> beans, boolean cyclic) {
        String[] names = new String[beans.size()];
        for (int i = 0; i < names.length; i++) {
            Object bean = beans.get(i);
            names[i] = bean instanceof ProvinceBean ? ((ProvinceBean) bean).getName()
                    : bean instanceof CityBean ? ((CityBean) bean).getName() : ((DistrictBean) bean).getName();
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setValue(0);
        picker.setWrapSelectorWheel(cyclic);
    }

    private NumberPicker wheel(LinearLayout parent) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private TextView button(String text) {
        TextView b = new TextView(context);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(Color.rgb(0x33, 0x88, 0xFF));
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        b.setPadding(pad, pad, pad, pad);
        return b;
    }
}
