/*
 * Builds a footer bar from the view_footer layout with four buttons; the second and third start
 * hidden. The constructor sets the minimum height and the bar and button padding from dimension
 * resources. When ThemeLoader supplies a detailDesign, it then replaces the background and gives
 * every button a rounded background and the theme's footer font. With no detailDesign,
 * bar_background and the layout's button styling remain.
 */
package jp.co.gartalin.refills.view;

import ui.ThemedFrame;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import jp.co.gartalin.refills.ThemeLoader;
import jp.co.gartalin.refills.R;

public class FooterView extends ThemedFrame {
	/**
	 * Filled by the constructor from the inflated layout and public, so callers can configure the
	 * buttons after construction.
	 */
	public Button firstButton = null;
	public Button secondButton = null;
	public Button thirdButton = null;
	public Button fourthButton = null;

	public FooterView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// 配置するビューを準備する
		View.inflate(getContext(), R.layout.view_footer, this);

		// 背景Drawableを設定する
		this.setBackgroundResource(R.drawable.bar_background);

		// 各種ボタンを取得する
		this.firstButton = (Button) this.findViewById(R.id.footer_firstButton);
		// These lookups work only because view_footer was inflated into this frame above. Each id
		// must exist in that layout, or the setPadding calls below fail on null.
		this.secondButton = (Button) this.findViewById(R.id.footer_secondButton);
		this.thirdButton = (Button) this.findViewById(R.id.footer_thirdButton);
		this.fourthButton = (Button) this.findViewById(R.id.footer_fourthButton);

		// 2個目と3個目のボタンはデフォルトでは隠しておく
		this.secondButton.setVisibility(View.GONE);
		// GONE rather than INVISIBLE, so the hidden buttons take no space in the bar.
		this.thirdButton.setVisibility(View.GONE);

		// 各種寸法を取得する
		Resources aResources = this.getResources();
		// getDimensionPixelSize gives whole pixels for the current screen density.
		int aMinimumHeight = aResources.getDimensionPixelSize(R.dimen.footer_min_height);
		int aVerticalInsets = aResources.getDimensionPixelSize(R.dimen.footer_vertical_inset);
		int aFooterVerticalPadding = aResources.getDimensionPixelSize(R.dimen.footer_button_vertical_padding);
		int aFooterHorizontalPadding = aResources.getDimensionPixelSize(R.dimen.footer_button_horizontal_padding);

		// ビュー全体の高さを設定する
		this.setMinimumHeight(aMinimumHeight);

		// ビュー全体の上下余白（パディング）を設定する
		this.setPadding(0, aVerticalInsets, 0, aVerticalInsets);

		// ボタンのパディングを設定する
		this.firstButton.setPadding(aFooterHorizontalPadding, aFooterVerticalPadding, aFooterHorizontalPadding, aFooterVerticalPadding);
		this.secondButton.setPadding(aFooterHorizontalPadding, aFooterVerticalPadding, aFooterHorizontalPadding, aFooterVerticalPadding);
		this.thirdButton.setPadding(aFooterHorizontalPadding, aFooterVerticalPadding, aFooterHorizontalPadding, aFooterVerticalPadding);
		this.fourthButton.setPadding(aFooterHorizontalPadding, aFooterVerticalPadding, aFooterHorizontalPadding, aFooterVerticalPadding);

		// テーマによる各種定義を設定する
		aDetailDesign: {
			// Labelled block: a null detailDesign breaks out and skips every theme step, leaving
			// the defaults set above. Because it runs after setBackgroundResource, a theme
			// background replaces the default one.
			ThemeLoader.DetailDesign aDetailDesign = ThemeLoader.getInstance(this.getContext()).detailDesign;
			if (aDetailDesign == null) { break aDetailDesign; }

			// 領域の背景色を設定する
            this.setBackgroundDrawable(aDetailDesign);

			// ボタンの角の丸みを設定する
			float aRadius = this.getResources().getDimension(R.dimen.bar_button_corner_radius);
			// Eight copies of the radius, one x/y pair per corner, so all four corners are rounded
			// equally.
			float[] aRadians = new float[] {aRadius, aRadius, aRadius, aRadius, aRadius, aRadius, aRadius, aRadius};

			applyButtonBackground(aDetailDesign, aRadians, this.firstButton);
			applyButtonBackground(aDetailDesign, aRadians, this.secondButton);
			applyButtonBackground(aDetailDesign, aRadians, this.thirdButton);
			applyButtonBackground(aDetailDesign, aRadians, this.fourthButton);

			// ボタンのフォントを設定する
			ThemedFrame.applyFont(aDetailDesign.footerButtonFont, this.firstButton);
			// All four buttons share footerButtonFont, the hidden ones included, so they match
			// once shown.
			ThemedFrame.applyFont(aDetailDesign.footerButtonFont, this.secondButton);
			ThemedFrame.applyFont(aDetailDesign.footerButtonFont, this.thirdButton);
			ThemedFrame.applyFont(aDetailDesign.footerButtonFont, this.fourthButton);
		}

	}

}
