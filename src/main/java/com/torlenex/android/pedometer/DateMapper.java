/*
 * Gives each calendar month from April 2016 on a consecutive integer, counted in two matching
 * ways. createDateHashMap builds a SparseArray from that integer to a "year/Mon" label: a written
 * table for the first 120 months, then a loop whose length depends on today's year.
 * getIndexFromDate turns a timestamp into the same integer from its year and month, through a
 * nested switch and an arithmetic rule for later months. A caller can therefore use the index from
 * a timestamp as a key into the array. Any change to one side must be made to the other, or labels
 * and indices will drift apart.
 */
package com.torlenex.android.pedometer;

import android.util.SparseArray;

import java.util.Calendar;

/**
 * Maps each month from April 2016 on to a consecutive index: the table runs from 0 to 119 (March
 * 2026) and later months continue the same rule. The table built here and the switch in
 * getIndexFromDate must agree entry for entry.
 */
public abstract class DateMapper {

	/**
	 * Returns entries keyed from 0 up to March of the year five years after the current one. They
	 * are inserted in ascending order with no gaps, so keyAt(i) equals i and valueAt(i) equals get(i).
	 */
	public static SparseArray<String> createDateHashMap() {
		// Keys are dense from 0, so size() - 1 is the last month's key.
		SparseArray<String> dateHash = new SparseArray<String>();
		
		// count is both the next key and the number of entries so far; the written entries leave
		// it at 120.
		int count = 0;
		
		
		// April 2016 is key 0, so the nine months of 2016 fill keys 0 to 8.
		dateHash.put(count++, "2016/Apr");
		dateHash.put(count++, "2016/May");
		dateHash.put(count++, "2016/Jun");
		
		dateHash.put(count++, "2016/Jul");
		dateHash.put(count++, "2016/Aug");
		dateHash.put(count++, "2016/Sep");
		
		dateHash.put(count++, "2016/Oct");
		dateHash.put(count++, "2016/Nov");
		dateHash.put(count++, "2016/Dec");
		
		// Each January from 2017 on sits at 12 * (year - 2016) - 3: 2017/Jan at 9, 2020/Jan at 45,
		// 2025/Jan at 105. These are the same values getIndexFromDate returns.
		dateHash.put(count++, "2017/Jan");
		dateHash.put(count++, "2017/Feb");
		dateHash.put(count++, "2017/Mar");
		
		dateHash.put(count++, "2017/Apr");
		dateHash.put(count++, "2017/May");
		dateHash.put(count++, "2017/Jun");
		
		dateHash.put(count++, "2017/Jul");
		dateHash.put(count++, "2017/Aug");
		dateHash.put(count++, "2017/Sep");
		
		dateHash.put(count++, "2017/Oct");
		dateHash.put(count++, "2017/Nov");
		dateHash.put(count++, "2017/Dec");

		dateHash.put(count++, "2018/Jan");
		dateHash.put(count++, "2018/Feb");
		dateHash.put(count++, "2018/Mar");
		
		dateHash.put(count++, "2018/Apr");
		dateHash.put(count++, "2018/May");
		dateHash.put(count++, "2018/Jun");
		
		dateHash.put(count++, "2018/Jul");
		dateHash.put(count++, "2018/Aug");
		dateHash.put(count++, "2018/Sep");
		
		dateHash.put(count++, "2018/Oct");
		dateHash.put(count++, "2018/Nov");
		dateHash.put(count++, "2018/Dec");
		
		
		// 2019 fills keys 33 to 44.
		dateHash.put(count++, "2019/Jan");
		dateHash.put(count++, "2019/Feb");
		dateHash.put(count++, "2019/Mar");
		
		dateHash.put(count++, "2019/Apr");
		dateHash.put(count++, "2019/May");
		dateHash.put(count++, "2019/Jun");
		
		dateHash.put(count++, "2019/Jul");
		dateHash.put(count++, "2019/Aug");
		dateHash.put(count++, "2019/Sep");
		
		dateHash.put(count++, "2019/Oct");
		dateHash.put(count++, "2019/Nov");
		dateHash.put(count++, "2019/Dec");
		
		
		dateHash.put(count++, "2020/Jan");
		dateHash.put(count++, "2020/Feb");
		dateHash.put(count++, "2020/Mar");
		
		dateHash.put(count++, "2020/Apr");
		dateHash.put(count++, "2020/May");
		dateHash.put(count++, "2020/Jun");
		
		dateHash.put(count++, "2020/Jul");
		dateHash.put(count++, "2020/Aug");
		dateHash.put(count++, "2020/Sep");
		
		dateHash.put(count++, "2020/Oct");
		dateHash.put(count++, "2020/Nov");
		dateHash.put(count++, "2020/Dec");
		
		
		dateHash.put(count++, "2021/Jan");
		dateHash.put(count++, "2021/Feb");
		dateHash.put(count++, "2021/Mar");
		
		dateHash.put(count++, "2021/Apr");
		dateHash.put(count++, "2021/May");
		dateHash.put(count++, "2021/Jun");
		
		dateHash.put(count++, "2021/Jul");
		dateHash.put(count++, "2021/Aug");
		dateHash.put(count++, "2021/Sep");
		
		dateHash.put(count++, "2021/Oct");
		dateHash.put(count++, "2021/Nov");
		dateHash.put(count++, "2021/Dec");
		
		
		// 2022 fills keys 69 to 80.
		dateHash.put(count++, "2022/Jan");
		dateHash.put(count++, "2022/Feb");
		dateHash.put(count++, "2022/Mar");
		
		dateHash.put(count++, "2022/Apr");
		dateHash.put(count++, "2022/May");
		dateHash.put(count++, "2022/Jun");
		
		dateHash.put(count++, "2022/Jul");
		dateHash.put(count++, "2022/Aug");
		dateHash.put(count++, "2022/Sep");
		
		dateHash.put(count++, "2022/Oct");
		dateHash.put(count++, "2022/Nov");
		dateHash.put(count++, "2022/Dec");
		
		
		dateHash.put(count++, "2023/Jan");
		dateHash.put(count++, "2023/Feb");
		dateHash.put(count++, "2023/Mar");
		
		dateHash.put(count++, "2023/Apr");
		dateHash.put(count++, "2023/May");
		dateHash.put(count++, "2023/Jun");
		
		dateHash.put(count++, "2023/Jul");
		dateHash.put(count++, "2023/Aug");
		dateHash.put(count++, "2023/Sep");
		
		dateHash.put(count++, "2023/Oct");
		dateHash.put(count++, "2023/Nov");
		dateHash.put(count++, "2023/Dec");
		
		
		dateHash.put(count++, "2024/Jan");
		dateHash.put(count++, "2024/Feb");
		dateHash.put(count++, "2024/Mar");
		
		dateHash.put(count++, "2024/Apr");
		dateHash.put(count++, "2024/May");
		dateHash.put(count++, "2024/Jun");
		
		dateHash.put(count++, "2024/Jul");
		dateHash.put(count++, "2024/Aug");
		dateHash.put(count++, "2024/Sep");
		
		dateHash.put(count++, "2024/Oct");
		dateHash.put(count++, "2024/Nov");
		dateHash.put(count++, "2024/Dec");
		
		
		// 2025 fills keys 105 to 116, and the 2025 case in getIndexFromDate repeats them.
		dateHash.put(count++, "2025/Jan");
		dateHash.put(count++, "2025/Feb");
		dateHash.put(count++, "2025/Mar");
		
		dateHash.put(count++, "2025/Apr");
		dateHash.put(count++, "2025/May");
		dateHash.put(count++, "2025/Jun");
		
		dateHash.put(count++, "2025/Jul");
		dateHash.put(count++, "2025/Aug");
		dateHash.put(count++, "2025/Sep");
		
		dateHash.put(count++, "2025/Oct");
		dateHash.put(count++, "2025/Nov");
		dateHash.put(count++, "2025/Dec");
		
		
		// The written table stops at March 2026, index 119; the loop below adds the later months.
		dateHash.put(count++, "2026/Jan");
		dateHash.put(count++, "2026/Feb");
		dateHash.put(count++, "2026/Mar");
		// abb is indexed like Calendar.MONTH, with 0 for January, so m = 3 starts the loop at
		// April.
		String[] abb = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
		// The bound is read from the current date at each check. In 2026 it is (2026 - 2011) * 12
		// = 180, so keys 120 to 179 are added, from 2026/Apr to 2031/Mar. The update sets m before
		// y tests it, so y grows exactly when m wraps from 11 to 0. When the current year is 2021
		// or earlier, the bound is at most 120 and the loop adds nothing.
		for (int y = 2026, m = 3; count < (Calendar.getInstance().get(Calendar.YEAR) - 2011) * 12; m = (m + 1) % 12, y += (m == 0) ? 1 : 0)
			dateHash.put(count++, y + "/" + abb[m]);
				
		// A new array is built on every call.
		return dateHash;
	}
	
	/**
	 * Reduces a timestamp to its year and month and returns the key createDateHashMap gives that
	 * month. A month after March of the current year plus five has no key in an array built this
	 * year.
	 */
	public static int getIndexFromDate(long dateInMs) {
		// Calendar.getInstance uses the default time zone, so a timestamp near a month boundary
		// can fall in a different month on devices set to different zones.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateInMs);
		int yr = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0 for January to 11 for December.
		int mo = cal.get(Calendar.MONTH);
		// Dates before April 2016 match no case and keep this 0. Callers get the same result for
		// them as for April 2016. Months after March 2026 follow the rule past the switch's end.
		int index = (yr > 2026 || (yr == 2026 && mo > Calendar.MARCH)) ? (yr - 2016) * 12 + mo - 3 : 0;
		
		// Every case equals (yr - 2016) * 12 + mo - 3. For example, July 2020 gives 4 * 12 + 6 - 3
		// = 51, the key of "2020/Jul". A case changed on its own would no longer match the table.
		switch(yr) {
		
		// 2016 has cases only from April, so its months map to 0 through 8.
		case 2016:
			switch(mo) {
			case Calendar.APRIL:
				index = 0;
				break;
			case Calendar.MAY:
				index = 1;
				break;
			case Calendar.JUNE:
				index = 2;
				break;
			case Calendar.JULY:
				index = 3;
				break;
			case Calendar.AUGUST:
				index = 4;
				break;
			case Calendar.SEPTEMBER:
				index = 5;
				break;
			case Calendar.OCTOBER:
				index = 6;
				break;
			case Calendar.NOVEMBER:
				index = 7;
				break;
			case Calendar.DECEMBER:
				index = 8;
				break;
			}
			break;
			
		// 2017 runs from 9 to 20, with January following December 2016 at 8.
		case 2017:
			switch(mo) {
			case Calendar.JANUARY:
				index = 9;
				break;
			case Calendar.FEBRUARY:
				index = 10;
				break;
			case Calendar.MARCH:
				index = 11;
				break;
			case Calendar.APRIL:
				index = 12;
				break;
			case Calendar.MAY:
				index = 13;
				break;
			case Calendar.JUNE:
				index = 14;
				break;
			case Calendar.JULY:
				index = 15;
				break;
			case Calendar.AUGUST:
				index = 16;
				break;
			case Calendar.SEPTEMBER:
				index = 17;
				break;
			case Calendar.OCTOBER:
				index = 18;
				break;
			case Calendar.NOVEMBER:
				index = 19;
				break;
			case Calendar.DECEMBER:
				index = 20;
				break;
			}
			break;
			
		// 2018 runs from 21 to 32.
		case 2018:
			switch(mo) {
			case Calendar.JANUARY:
				index = 21;
				break;
			case Calendar.FEBRUARY:
				index = 22;
				break;
			case Calendar.MARCH:
				index = 23;
				break;
			case Calendar.APRIL:
				index = 24;
				break;
			case Calendar.MAY:
				index = 25;
				break;
			case Calendar.JUNE:
				index = 26;
				break;
			case Calendar.JULY:
				index = 27;
				break;
			case Calendar.AUGUST:
				index = 28;
				break;
			case Calendar.SEPTEMBER:
				index = 29;
				break;
			case Calendar.OCTOBER:
				index = 30;
				break;
			case Calendar.NOVEMBER:
				index = 31;
				break;
			case Calendar.DECEMBER:
				index = 32;
				break;
			}
			break;
			
		// 2019 runs from 33 to 44: (3 * 12) + 0 - 3 = 33 for January.
		case 2019:
			switch(mo) {
			case Calendar.JANUARY:
				index = 33;
				break;
			case Calendar.FEBRUARY:
				index = 34;
				break;
			case Calendar.MARCH:
				index = 35;
				break;
			case Calendar.APRIL:
				index = 36;
				break;
			case Calendar.MAY:
				index = 37;
				break;
			case Calendar.JUNE:
				index = 38;
				break;
			case Calendar.JULY:
				index = 39;
				break;
			case Calendar.AUGUST:
				index = 40;
				break;
			case Calendar.SEPTEMBER:
				index = 41;
				break;
			case Calendar.OCTOBER:
				index = 42;
				break;
			case Calendar.NOVEMBER:
				index = 43;
				break;
			case Calendar.DECEMBER:
				index = 44;
				break;
			}
			break;
			
		// 2020 runs from 45 to 56.
		case 2020:
			switch(mo) {
			case Calendar.JANUARY:
				index = 45;
				break;
			case Calendar.FEBRUARY:
				index = 46;
				break;
			case Calendar.MARCH:
				index = 47;
				break;
			case Calendar.APRIL:
				index = 48;
				break;
			case Calendar.MAY:
				index = 49;
				break;
			case Calendar.JUNE:
				index = 50;
				break;
			case Calendar.JULY:
				index = 51;
				break;
			case Calendar.AUGUST:
				index = 52;
				break;
			case Calendar.SEPTEMBER:
				index = 53;
				break;
			case Calendar.OCTOBER:
				index = 54;
				break;
			case Calendar.NOVEMBER:
				index = 55;
				break;
			case Calendar.DECEMBER:
				index = 56;
				break;
			}
			break;
			
			
			
		// 2021 runs from 57 to 68.
		case 2021:
			switch(mo) {
			case Calendar.JANUARY:
				index = 57;
				break;
			case Calendar.FEBRUARY:
				index = 58;
				break;
			case Calendar.MARCH:
				index = 59;
				break;
			case Calendar.APRIL:
				index = 60;
				break;
			case Calendar.MAY:
				index = 61;
				break;
			case Calendar.JUNE:
				index = 62;
				break;
			case Calendar.JULY:
				index = 63;
				break;
			case Calendar.AUGUST:
				index = 64;
				break;
			case Calendar.SEPTEMBER:
				index = 65;
				break;
			case Calendar.OCTOBER:
				index = 66;
				break;
			case Calendar.NOVEMBER:
				index = 67;
				break;
			case Calendar.DECEMBER:
				index = 68;
				break;
			}
			break;
			
		// 2022 runs from 69 to 80.
		case 2022:
			switch(mo) {
			case Calendar.JANUARY:
				index = 69;
				break;
			case Calendar.FEBRUARY:
				index = 70;
				break;
			case Calendar.MARCH:
				index = 71;
				break;
			case Calendar.APRIL:
				index = 72;
				break;
			case Calendar.MAY:
				index = 73;
				break;
			case Calendar.JUNE:
				index = 74;
				break;
			case Calendar.JULY:
				index = 75;
				break;
			case Calendar.AUGUST:
				index = 76;
				break;
			case Calendar.SEPTEMBER:
				index = 77;
				break;
			case Calendar.OCTOBER:
				index = 78;
				break;
			case Calendar.NOVEMBER:
				index = 79;
				break;
			case Calendar.DECEMBER:
				index = 80;
				break;
			}
			break;
			
			
		// 2023 runs from 81 to 92.
		case 2023:
			switch(mo) {
			case Calendar.JANUARY:
				index = 81;
				break;
			case Calendar.FEBRUARY:
				index = 82;
				break;
			case Calendar.MARCH:
				index = 83;
				break;
			case Calendar.APRIL:
				index = 84;
				break;
			case Calendar.MAY:
				index = 85;
				break;
			case Calendar.JUNE:
				index = 86;
				break;
			case Calendar.JULY:
				index = 87;
				break;
			case Calendar.AUGUST:
				index = 88;
				break;
			case Calendar.SEPTEMBER:
				index = 89;
				break;
			case Calendar.OCTOBER:
				index = 90;
				break;
			case Calendar.NOVEMBER:
				index = 91;
				break;
			case Calendar.DECEMBER:
				index = 92;
				break;
			}
			break;
			
		// 2024 runs from 93 to 104.
		case 2024:
			switch(mo) {
			case Calendar.JANUARY:
				index = 93;
				break;
			case Calendar.FEBRUARY:
				index = 94;
				break;
			case Calendar.MARCH:
				index = 95;
				break;
			case Calendar.APRIL:
				index = 96;
				break;
			case Calendar.MAY:
				index = 97;
				break;
			case Calendar.JUNE:
				index = 98;
				break;
			case Calendar.JULY:
				index = 99;
				break;
			case Calendar.AUGUST:
				index = 100;
				break;
			case Calendar.SEPTEMBER:
				index = 101;
				break;
			case Calendar.OCTOBER:
				index = 102;
				break;
			case Calendar.NOVEMBER:
				index = 103;
				break;
			case Calendar.DECEMBER:
				index = 104;
				break;
			}
			break;
			
			
		// 2025 runs from 105 to 116.
		case 2025:
			switch(mo) {
			case Calendar.JANUARY:
				index = 105;
				break;
			case Calendar.FEBRUARY:
				index = 106;
				break;
			case Calendar.MARCH:
				index = 107;
				break;
			case Calendar.APRIL:
				index = 108;
				break;
			case Calendar.MAY:
				index = 109;
				break;
			case Calendar.JUNE:
				index = 110;
				break;
			case Calendar.JULY:
				index = 111;
				break;
			case Calendar.AUGUST:
				index = 112;
				break;
			case Calendar.SEPTEMBER:
				index = 113;
				break;
			case Calendar.OCTOBER:
				index = 114;
				break;
			case Calendar.NOVEMBER:
				index = 115;
				break;
			case Calendar.DECEMBER:
				index = 116;
				break;
			}
			break;
			
			
		// Only January to March of 2026 have cases; later months keep the index set above.
		case 2026:

				// January to March 2026 give 117 to 119, the last keys of the written table; the
				// rule gives 120 for April, the loop's first key.
				switch(mo) {
				case Calendar.JANUARY:
					index = 117;
					break;
				case Calendar.FEBRUARY:
					index = 118;
					break;
				case Calendar.MARCH:
					index = 119;
					break;
				}
				break;
		
		}
		
		
		// The result is never negative. It is 0 before April 2016, 0 to 119 through March 2026,
		// and 120 or more from the rule after that.
		return index;
		
	}
}
