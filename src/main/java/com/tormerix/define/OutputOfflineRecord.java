/*
 * Holds numbered offline transaction records as strings in an Intent, one extra per record,
 * together with a count stored separately under RECORD_NUM.
 */
package com.tormerix.define;

import android.content.Intent;

public class OutputOfflineRecord extends BaseDecoration {
	public static final String RECORD = "record";
	public static final String RECORD_NUM = "record_num";
	public OutputOfflineRecord() {
		super(new Intent());
	}

	public OutputOfflineRecord(Intent intent) {
		super(intent);
	}

	public OutputOfflineRecord addRecord(int id, String record) {
		// The key is RECORD plus the id, so id 3 is stored under "record3"; adding the same id
		// again replaces the earlier text.
		intent.putExtra(RECORD + id, record);
		return this;
	}

	public String getRecord(int id) {
		return intent.getStringExtra(RECORD + id);
	}
	public String getRecordEng(int id) {
		String result = intent.getStringExtra(RECORD + id);
		// Each replacement runs on the result of the previous one, turning English
		// transaction-type labels into numeric codes and Chinese field labels into English keys.
		result = result.replace("Merchandise", "0");
		// "Cash back" goes before "Cash" so that it is still matched
		result = result.replace("Cash back", "9");
		result = result.replace("Cash", "1");
		result = result.replace("Specify an account circle", "60");
		result = result.replace("The account is not specified", "62");
		// Several different labels all become "62", so the code alone cannot tell them apart
		// afterwards.
		result = result.replace("Circle of cash deposit", "62");
		result = result.replace("Preauthorization", "62");
		result = result.replace("Query", "62");
		result = result.replace("交易日期", "date");
		result = result.replace("交易时间", "time");
		result = result.replace("授权金额", "authamount");
		result = result.replace("其他金额", "otheramount");
		result = result.replace("终端国家代码", "countrycode");
		result = result.replace("交易货币代码", "countrycode");
		result = result.replace("商户名称", "merchantname");
		result = result.replace("交易类型", "transtype");
		result = result.replace("应用交易计数器", "atc");
	return result;
	}
	
	public OutputOfflineRecord setRecordSize(int record_size) {
		intent.putExtra(RECORD_NUM, record_size);
		return this;
	}
	
	public int getRecordSize() {
		// The count is not changed by addRecord; it is 0 until setRecordSize is called.
		return intent.getIntExtra(RECORD_NUM, 0);
	}

	
	
}
