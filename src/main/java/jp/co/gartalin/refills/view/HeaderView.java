/*
 * Builds a header bar from the view_header layout with a title, a two-option radio toggle, and
 * left and right buttons. The title starts shown and the toggle hidden. The minimum height and
 * padding come from header dimension resources. When ThemeLoader supplies a detailDesign, it
 * replaces the background, rounds the button backgrounds and sets the title and button fonts.
 * Otherwise bar_background and the layout's defaults remain.
 */
package jp.co.gartalin.refills.view;

import ui.ThemedFrame;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.R;

public class HeaderView extends ThemedFrame {
	public TextView titleView = null;
	public RadioGroup toggleGroup = null;
	public RadioButton firstRadio = null;
	public RadioButton secondRadio = null;
	public Button leftButton = null;
	public Button rightButton = null;

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 配置するビューを準備する
		View.inflate(getContext(), R.layout.view_header, this);

		// 背景Drawableを設定する
		this.setBackgroundResource(R.drawable.bar_background);

		// 各種ビューを取得する
		this.titleView = (TextView) this.findViewById(R.id.header_title);
		// These lookups depend on view_header having been inflated above; a missing id leaves a
		// field null and makes the later setPadding calls fail.
		this.toggleGroup = (RadioGroup) this.findViewById(R.id.header_toggle);
		this.firstRadio = (RadioButton) this.findViewById(R.id.header_toggle_first);
		this.secondRadio = (RadioButton) this.findViewById(R.id.header_toggle_second);
		this.leftButton = (Button) this.findViewById(R.id.header_leftButton);
		this.rightButton = (Button) this.findViewById(R.id.header_rightButton);

		// 切り替えボタンはデフォルトでは隠しておく
		this.titleView.setVisibility(View.VISIBLE);
		// The title and the toggle are alternatives: the title shows, and the toggle is GONE so it
		// takes no space.
		this.toggleGroup.setVisibility(View.GONE);

		// 各種寸法を取得する
		Resources aResources = this.getResources();
		int aMinimumHeight = aResources.getDimensionPixelSize(R.dimen.header_min_height);
		int aVerticalInsets = aResources.getDimensionPixelSize(R.dimen.header_vertical_inset) ;
		int aHeaderVerticalPadding = aResources.getDimensionPixelSize(R.dimen.header_button_vertical_padding);
		int aHeaderHorizontalPadding = aResources.getDimensionPixelSize(R.dimen.header_button_horizontal_padding);

		// ビュー全体の高さを設定する
		this.setMinimumHeight(aMinimumHeight);

		// ビュー全体の上下余白（パディング）を設定する
		this.setPadding(0, aVerticalInsets, 0, aVerticalInsets);

		// 各種ボタンのパディングを設定する
		this.firstRadio.setPadding(aHeaderHorizontalPadding, aHeaderVerticalPadding, aHeaderHorizontalPadding, aHeaderVerticalPadding);
		this.secondRadio.setPadding(aHeaderHorizontalPadding, aHeaderVerticalPadding, aHeaderHorizontalPadding, aHeaderVerticalPadding);
        this.leftButton.setPadding(aHeaderHorizontalPadding, aHeaderVerticalPadding, aHeaderHorizontalPadding, aHeaderVerticalPadding);
        this.rightButton.setPadding(aHeaderHorizontalPadding, aHeaderVerticalPadding, aHeaderHorizontalPadding, aHeaderVerticalPadding);

		// テーマによる各種定義を設定する
		aDetailDesign: {
			// A null detailDesign breaks out of the labelled block and keeps the defaults. Coming
			// after setBackgroundResource, a theme background overrides the default one.
			ThemeLoader.DetailDesign aDetailDesign = ThemeLoader.getInstance(this.getContext()).detailDesign;
			if (aDetailDesign == null) { break aDetailDesign; }

			// 領域の背景色を設定する
            this.setBackgroundDrawable(aDetailDesign);

			// ボタンの角の丸みを設定する
			float aRadius = this.getResources().getDimension(R.dimen.bar_button_corner_radius);
			float[] aRadians = new float[] {aRadius, aRadius, aRadius, aRadius, aRadius, aRadius, aRadius, aRadius};
			// The toggle radios get half-rounded backgrounds. Read as x/y pairs in top-left,
			// top-right, bottom-right, bottom-left order, the left array rounds only the left
			// corners and the right array only the right ones, so the two radios form one rounded
			// control.
			float[] aLeftRadians = new float[] {aRadius, aRadius, 0, 0, 0, 0, aRadius, aRadius};
			float[] aRightRadians = new float[] {0, 0, aRadius, aRadius, aRadius, aRadius, 0, 0};

			applyButtonBackground(aDetailDesign, aLeftRadians, this.firstRadio);
			applyButtonBackground(aDetailDesign, aRightRadians, this.secondRadio);

			// The standalone buttons are rounded on all four corners.
			applyButtonBackground(aDetailDesign, aRadians, this.leftButton);
			applyButtonBackground(aDetailDesign, aRadians, this.rightButton);

			// フォントを設定する
			ThemedFrame.applyFont(aDetailDesign.headerTitleFont, this.titleView);
			ThemedFrame.applyFont(aDetailDesign.headerButtonFont, this.firstRadio);
			ThemedFrame.applyFont(aDetailDesign.headerButtonFont, this.secondRadio);
			ThemedFrame.applyFont(aDetailDesign.headerButtonFont, this.leftButton);
			ThemedFrame.applyFont(aDetailDesign.headerButtonFont, this.rightButton);
		}

	}

}
