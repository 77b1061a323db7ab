/*
 * Calls withDayOfMonth(31) on a February LocalDate, which throws DateTimeException because
 * February has no 31st day.
 */
package util;

import java.time.LocalDate;

public class LocalDateTest {
	public static void main(String[] args) {
		LocalDate feb28 = LocalDate.of(2014, 2, 28);
		feb28.withDayOfMonth(31);
		
	}
}
