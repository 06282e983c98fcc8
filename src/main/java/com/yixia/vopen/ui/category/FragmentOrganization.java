package com.yixia.vopen.ui.category;

import com.sina.eduvideo.R;

/**
 * 机构列表（is_organization 为 1 的学校）
 */
public class FragmentOrganization extends FragmentSchool {

	@Override
	protected int getTitle() {
		return R.string.menu_organization;
	}

	@Override
	protected int getOrganization() {
		return 1;
	}
}
