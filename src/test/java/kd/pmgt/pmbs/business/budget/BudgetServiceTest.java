/*
 * Drives the budget validation and budget update services against records built through the seed,
 * and checks results as compact strings. describe renders validation beans, while the seed's amts
 * and records render stored amounts and execution records. ORM.reset runs before each test, then
 * the test builds its own project, budgets and control records with reminder rate 80 and control
 * rate 100. The tests cover the occupation and usage checks, single and in batch, and the occupy,
 * effect, return and release steps on both sides. They also cover handing an occupation over
 * between bills and the formula condition over source entities.
 */
package kd.pmgt.pmbs.business.budget;

import static kd.pmgt.pmbs.business.budget.BudgetServiceSeed.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateBean;

/** The budget checks, the occupation and execution lifecycles, hand-over and formula condition. */
class BudgetServiceTest {
    /**
     * Control targets and budget actions put into each BudgetParam; under REQUEST a bill's own
     * earlier occupation counts again, under execProjectBudget it is taken off first.
     */
    private static final String OCCUPY = "BUDGETOCCUPY";
    private static final String USE = "BUDGETUSE";
    private static final String REQUEST = "requestProjectBudget";
    /**
     * Business date of most lines; it falls in the year that the year control records of these
     * tests cover.
     */
    private static final Date MAY = date(2026, 5, 1);

    /**
     * JUnit creates a new test object for each test method, so each test gets fresh service
     * instances.
     */
    private final ProjectBudgetValidateServiceImpl validate = new ProjectBudgetValidateServiceImpl();
    private final ProjectBudgetUpdateServiceImpl update = new ProjectBudgetUpdateServiceImpl();

    @BeforeEach
    void reset() {
        // Runs before each test method, ahead of that test's seeding.
        ORM.reset();
    }

    /** "type sum outcome balance" per bean, joined by "|". */
    private static String describe(List<BudgetValidateBean> beans) {
        // Each bean gives its balance type and compared sum, then strong, weak or pass, followed
        // by the balance amount whenever it is not null, e.g. OCCUPY 450 pass or OCCUPY 550 weak
        // 70. Strong is tested first, so a bean with both flags set prints strong.
        StringBuilder text = new StringBuilder();
        for (BudgetValidateBean bean : beans) {
            text.append(text.length() == 0 ? "" : "|").append(bean.getCheckBalanceType()).append(' ')
                    .append(bean.getSumAmount().stripTrailingZeros().toPlainString())
                    .append(bean.isStrongControl() ? " strong " : bean.isWeakControl() ? " weak " : " pass")
                    .append(bean.getBalanceAmount() == null ? "" : bean.getBalanceAmount().stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }

    @Test
    void occupyCheckAddsBillLinesToStoredAmountsAgainstRates() {
        DynamicObject project = project("P1", "CTRL_OVERALLBUDGET");
        DynamicObject b1 = budget("B1");
        DynamicObject b2 = budget("B2");
        // Rates 80/100 give B1 a reminder at 480 and control at 600, B2 320/400 and the project
        // 800/1000.
        totalCtrl(project, 1000, b1, 600, b2, 400);
        // Another bill occupies 200 on B1 first, so the stored occupation the check adds to is
        // 200, on B1 and on the project.
        update.occupyOccupy(param(bill("A-1"), OCCUPY, REQUEST, line(project, b1, 200, MAY, 1L)));

        DynamicObject bill = bill("C-1");
        // Only the last line lacks a project and is left out of every sum, so the project total is
        // 300 + 50 + 450 + 100 = 900. Each B1 line gets its own bean carrying the B1 sum. A strong
        // result reports the excess over control (1100 - 1000 = 100); a weak one reports the
        // excess over the reminder (550 - 480 = 70).
        List<BudgetValidateBean> beans = validate.checkOccupyBalance(param(bill, OCCUPY, REQUEST,
                line(project, b1, 300, MAY, 11L), line(project, b1, 50, MAY, 12L), line(project, b2, 450, MAY, 13L),
                line(project, null, 100, MAY, 14L), line(null, b1, 999, MAY, 15L)));
        // B1: 350 + 200 stored against 480/600; B2: 450 against 320/400; project: 900 + 200 against 800/1000
        assertEquals("OCCUPY 550 weak 70|OCCUPY 550 weak 70|OCCUPY 450 strong 50|OCCUPY 1100 strong 100", describe(beans));
        // The checked bill's key is expected on the bean, which has exceeded a threshold here.
        assertEquals(bill.getPkValue().toString(), beans.get(0).getBillId());

        // The batch sums lines across both bills: 200 stored + 100 + 150 = 450 stays under B1's
        // reminder of 480, so both beans pass.
        beans = validate.batchCheckOccupyBalance(Arrays.asList(
                param(bill("C-2"), OCCUPY, REQUEST, line(project, b1, 100, MAY, 21L)),
                param(bill("C-3"), OCCUPY, REQUEST, line(project, b1, 150, MAY, 31L))));
        assertEquals("OCCUPY 450 pass|OCCUPY 450 pass", describe(beans));

        // a budget without a control detail row
        BudgetParam unknown = param(bill("C-4"), OCCUPY, REQUEST, line(project, budget("B3"), 10, MAY, 41L));
        // A budget with no detail row in the control record is expected to fail the whole check,
        // with the project name in Chinese quotation marks in the message.
        KDBizException error = assertThrows(KDBizException.class, () -> validate.checkOccupyBalance(unknown));
        assertTrue(error.getMessage().contains("“P1”"), error.getMessage());
    }

    @Test
    void execActionSubtractsTheBillsOwnEarlierOccupation() {
        DynamicObject project = project("P1", "CTRL_OVERALLBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        DynamicObject bill = bill("A-1");
        // The same bill has already occupied 500 on B1.
        update.occupyOccupy(param(bill, OCCUPY, REQUEST, line(project, b1, 500, MAY, 1L)));

        // Under the request action the earlier 500 counts again: 500 + 500 = 1000 exceeds control
        // 600 by 400.
        assertEquals("OCCUPY 1000 strong 400",
                describe(validate.checkOccupyBalance(param(bill, OCCUPY, REQUEST, line(project, b1, 500, MAY, 1L)))));
        // Under execProjectBudget the bill's own 500 is taken off first: 500 - 500 + 500 = 500,
        // which stays under control 600 but exceeds reminder 480 by 20.
        assertEquals("OCCUPY 500 weak 20",
                describe(validate.checkOccupyBalance(param(bill, OCCUPY, "execProjectBudget", line(project, b1, 500, MAY, 1L)))));
    }

    @Test
    void availableCheckComparesUsageWithYearRecordsAndNeedsThem() {
        DynamicObject project = project("P2", "CTRL_YEARBUDGET");
        DynamicObject b1 = budget("B1");
        DynamicObject b2 = budget("B2");
        totalCtrl(project, 1000, b1, 600, b2, 400);
        // The year limits are B1 240/300, B2 160/200 and project 400/500; usage checks compare
        // with these, not with the total record.
        yearCtrl(project, 2026, 500, b1, 300, b2, 200);
        DynamicObject bill = bill("U-1");

        // B1 against its year detail 240/300; the project (250 + 450) against the year record 400/500
        assertEquals("USAGE 250 weak 10|USAGE 700 strong 200", describe(validate.checkAvailableBalance(
                param(bill, USE, REQUEST, line(project, b1, 250, MAY, 1L), line(project, null, 450, MAY, 2L)))));
        // BUDGETOCCUPYANDUSE checks both sides of the one line. Occupation of 250 against B1's
        // total detail, 480/600, passes. Usage of 250 against the year detail, 240/300, is weak by
        // 10.
        assertEquals("OCCUPY 250 pass|USAGE 250 weak 10", describe(validate.checkAvailableBalance(
                param(bill, "BUDGETOCCUPYANDUSE", REQUEST, line(project, b1, 250, MAY, 1L)))));
        // The USE bill comes first in the batch, yet the OCCUPY bean comes first in the result. B2
        // usage 170 exceeds its year reminder of 160 by 10, while occupation 100 stays under the
        // total reminder of 320.
        assertEquals("OCCUPY 100 pass|USAGE 170 weak 10", describe(validate.batchCheckAvailableBalance(Arrays.asList(
                param(bill("U-2"), USE, REQUEST, line(project, b2, 170, MAY, 3L)),
                param(bill("U-3"), OCCUPY, REQUEST, line(project, b2, 100, MAY, 4L))))));

        // A date in a year with no year control record is expected to fail, naming the project in
        // the message.
        KDBizException noYear = assertThrows(KDBizException.class, () -> validate.checkAvailableBalance(
                param(bill, USE, REQUEST, line(project, null, 10, date(2027, 3, 1), 5L))));
        assertTrue(noYear.getMessage().contains("“P2”"), noYear.getMessage());
        // checkBudgetInfo is expected to reject a usage line with no business date, with the
        // empty-period message.
        KDBizException noDate = assertThrows(KDBizException.class, () -> validate.checkBudgetInfo(
                param(bill, USE, REQUEST, line(project, null, 10, null, 6L))));
        assertTrue(noDate.getMessage().contains("期间数据不允许为空"), noDate.getMessage());
    }

    @Test
    void occupationLifecycleMovesAmountsAndWritesRecords() {
        DynamicObject project = project("P1", "CTRL_OVERALLBUDGET");
        DynamicObject b1 = budget("B1");
        DynamicObject b2 = budget("B2");
        totalCtrl(project, 1000, b1, 600, b2, 400);
        DynamicObject bill = bill("C-1");
        // The line without a project is never registered, so only three records are written and
        // the occupied total is 300 + 100 + 50 = 450; the project-only line adds to the total
        // record but to no detail row.
        BudgetParam param = param(bill, OCCUPY, REQUEST, line(project, b1, 300, MAY, 1L),
                line(project, b2, 100, MAY, 2L), line(project, null, 50, MAY, 3L), line(null, b1, 70, MAY, 4L));

        // occupyOccupy puts the amounts into pre-occupation, the first figure of each pair, and
        // writes one TAKE record per registered line.
        update.occupyOccupy(param);
        assertEquals("450/0 300/0 100/0", occupation(project, b1, b2));
        assertEquals("TAKE_OPERATION/TAKEOPERATION/300 TAKE_OPERATION/TAKEOPERATION/100 TAKE_OPERATION/TAKEOPERATION/50",
                records(bill));
        // Effect moves each amount from pre-occupation to occupation and adds EXEC records after
        // the TAKE records.
        update.occupyEffect(param);
        assertEquals("0/450 0/300 0/100", occupation(project, b1, b2));
        assertTrue(records(bill).endsWith(" EXEC_OPERATION/TAKEOPERATION/300 EXEC_OPERATION/TAKEOPERATION/100 EXEC_OPERATION/TAKEOPERATION/50"));
        // Return moves the amounts back to pre-occupation, marks the EXEC records not effective
        // and writes RETURN records.
        update.occupyReturn(param);
        assertEquals("450/0 300/0 100/0", occupation(project, b1, b2));
        assertTrue(records(bill).contains("EXEC_OPERATION/TAKEOPERATION/50x RETURN_OPERATION/TAKEOPERATION/300 "));
        // Release empties pre-occupation and leaves every TAKE and EXEC record not effective,
        // while the RETURN records and the new CLEAR records stay effective.
        update.occupyRelease(param);
        assertEquals("0/0 0/0 0/0", occupation(project, b1, b2));
        assertEquals("TAKE_OPERATION/TAKEOPERATION/300x TAKE_OPERATION/TAKEOPERATION/100x TAKE_OPERATION/TAKEOPERATION/50x"
                + " EXEC_OPERATION/TAKEOPERATION/300x EXEC_OPERATION/TAKEOPERATION/100x EXEC_OPERATION/TAKEOPERATION/50x"
                + " RETURN_OPERATION/TAKEOPERATION/300 RETURN_OPERATION/TAKEOPERATION/100 RETURN_OPERATION/TAKEOPERATION/50"
                + " CLEAR_OPERATION/TAKEOPERATION/300 CLEAR_OPERATION/TAKEOPERATION/100 CLEAR_OPERATION/TAKEOPERATION/50",
                records(bill));
    }

    /**
     * Pre-occupied/occupied amounts of the total record, then of the B1 and B2 total detail rows.
     */
    private static String occupation(DynamicObject project, DynamicObject b1, DynamicObject b2) {
        return amts(total(project), "tpreoccupyamt", "toccupyamt") + " "
                + amts(detail("pmas_tbudgetctrldetail", b1), "preoccupyamt", "occupyamt") + " "
                + amts(detail("pmas_tbudgetctrldetail", b2), "preoccupyamt", "occupyamt");
    }

    @Test
    void effectOfAChangedAmountTakesOffWhatWasReserved() {
        DynamicObject project = project("P1", "CTRL_OVERALLBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        DynamicObject bill = bill("C-1");
        update.occupyOccupy(param(bill, OCCUPY, REQUEST, line(project, b1, 300, MAY, 1L)));
        // The effect carries different rows: entry 1 is now 200 and there is a new entry 2 of 150.
        // Occupation becomes their sum, 350. The 300 reserved by occupyOccupy leaves
        // pre-occupation in full, leaving 0.
        update.occupyEffect(param(bill, OCCUPY, REQUEST, line(project, b1, 200, MAY, 1L), line(project, b1, 150, MAY, 2L)));
        assertEquals("0/350", amts(total(project), "tpreoccupyamt", "toccupyamt"));
        assertEquals("0/350", amts(detail("pmas_tbudgetctrldetail", b1), "preoccupyamt", "occupyamt"));
    }

    @Test
    void executionLifecycleMovesUsageOnTotalAndYearRecords() {
        DynamicObject project = project("P2", "CTRL_YEARBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        yearCtrl(project, 2026, 500, b1, 300);
        DynamicObject bill = bill("U-1");

        // A line without a business date is expected to change no amount and write no record.
        update.executeOccupy(param(bill, USE, REQUEST, line(project, b1, 80, null, 9L)));
        assertEquals("0/0 0/0 0/0 0/0", usage(project, b1));
        assertEquals("", records(bill));

        // Usage is reserved on four records at once: the total and the year record take 200 + 100
        // = 300, the B1 rows of both only 200.
        update.executeOccupy(param(bill, USE, REQUEST, line(project, b1, 200, MAY, 1L), line(project, null, 100, MAY, 2L)));
        assertEquals("300/0 300/0 200/0 200/0", usage(project, b1));
        assertEquals("TAKE_OPERATION/EXECOPERATION/200 TAKE_OPERATION/EXECOPERATION/100", records(bill));
        BudgetParam param = param(bill, USE, REQUEST, line(project, b1, 200, MAY, 1L), line(project, null, 100, MAY, 2L));
        // Effect moves the reserved usage into usage on all four records and appends EXEC records.
        update.executeEffect(param);
        assertEquals("0/300 0/300 0/200 0/200", usage(project, b1));
        assertTrue(records(bill).endsWith(" EXEC_OPERATION/EXECOPERATION/200 EXEC_OPERATION/EXECOPERATION/100"));
        // Return moves usage back to pre-occupied usage, marking the EXEC records not effective
        // before the RETURN records.
        update.executeReturn(param);
        assertEquals("300/0 300/0 200/0 200/0", usage(project, b1));
        assertTrue(records(bill).endsWith("x RETURN_OPERATION/EXECOPERATION/200 RETURN_OPERATION/EXECOPERATION/100"));
        // After release the TAKE records are not effective, and CLEAR records end the list.
        update.executeRelease(param);
        assertEquals("0/0 0/0 0/0 0/0", usage(project, b1));
        assertTrue(records(bill).startsWith("TAKE_OPERATION/EXECOPERATION/200x TAKE_OPERATION/EXECOPERATION/100x"));
        assertTrue(records(bill).endsWith(" CLEAR_OPERATION/EXECOPERATION/200 CLEAR_OPERATION/EXECOPERATION/100"));
    }

    /** Pre-occupied usage/usage of: total, year 2026, total detail and year detail of the budget. */
    private static String usage(DynamicObject project, DynamicObject budget) {
        // Order is total record, year record, B1 total detail, B1 year detail, each as
        // pre-occupied usage/usage.
        return amts(total(project), "tpreoccupyusageamt", "tusageamt") + " "
                + amts(yearTotal(project, 2026), "ypreoccupyusageamt", "yusageamt") + " "
                + amts(detail("pmas_tbudgetctrldetail", budget), "preoccupyusageamt", "usageamt") + " "
                + amts(detail("pmas_ybudgetctrldetail", budget), "preoccupyusageamt", "usageamt");
    }

    @Test
    void summedYearControlDrawsOnLastYearsBalanceFirst() {
        DynamicObject project = project("P3", "CTRL_SUMYEARBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        yearCtrl(project, 2026, 500, b1, 300);
        // The earlier year is smaller: 300 for the project and 150 for B1, with nothing used yet.
        yearCtrl(project, 2025, 300, b1, 150);
        DynamicObject bill = bill("U-1");
        // The B1 line of 200 is split: 150 fills last year's B1 balance and 50 goes on this year,
        // so one line yields two TAKE records. The project line of 100 fits into last year's
        // remaining 300 - 150 = 150, so last year's total carries 150 + 100 = 250 and this year's
        // only 50.
        update.executeOccupy(param(bill, USE, REQUEST, line(project, b1, 200, MAY, 1L), line(project, null, 100, MAY, 2L)));

        // B1: 150 left last year, 50 on this year; the project line fits into last year's 300 - 150
        assertEquals("250/0", amts(yearTotal(project, 2025), "ypreoccupyusageamt", "yusageamt"));
        assertEquals("50/0", amts(yearTotal(project, 2026), "ypreoccupyusageamt", "yusageamt"));
        assertEquals("300/0 50/0 200/0 50/0", usage(project, b1));
        assertEquals("TAKE_OPERATION/EXECOPERATION/150 TAKE_OPERATION/EXECOPERATION/50 TAKE_OPERATION/EXECOPERATION/100", records(bill));

        // a changed bill total goes to usage once, while what was reserved leaves pre-occupied usage
        update.executeEffect(param(bill, USE, REQUEST, line(project, b1, 260, MAY, 1L), line(project, null, 100, MAY, 2L)));
        // The new total of 260 + 100 = 360 goes into usage and the reserved 300 leaves
        // pre-occupied usage; occupation stays 0 because the target is BUDGETUSE.
        assertEquals("0/360/0", amts(total(project), "tpreoccupyusageamt", "tusageamt", "toccupyamt"));
    }

    @Test
    void summedYearControlChargesOnlyTheRowWhenLastYearIsOverspent() {
        DynamicObject project = project("P4", "CTRL_SUMYEARBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        yearCtrl(project, 2026, 500, b1, 300);
        DynamicObject lastYear = yearCtrl(project, 2025, 100, b1, 100);
        // Last year's record and its B1 row are marked as having used 150 of a 100 budget before
        // the bill runs.
        lastYear.set("yusageamt", amt(150));
        lastYear.getDynamicObjectCollection("ybudgetctrldetail").get(0).set("usageamt", amt(150));
        save(lastYear);
        // With last year overspent nothing is drawn from it: its usage stays 150, the whole 80 +
        // 40 = 120 goes on this year, and the B1 rows take 80.
        update.executeOccupy(param(bill("U-1"), USE, REQUEST, line(project, b1, 80, MAY, 1L), line(project, null, 40, MAY, 2L)));
        assertEquals("0/150", amts(yearTotal(project, 2025), "ypreoccupyusageamt", "yusageamt"));
        assertEquals("120/0 120/0 80/0 80/0", usage(project, b1));
    }

    @Test
    void occupyAndUseEffectMovesTheChangeToOccupation() {
        DynamicObject project = project("P1", "CTRL_OVERALLBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        DynamicObject bill = bill("U-1");
        // The bill reserves 200 under the occupy-and-use target and then takes effect at 250.
        update.executeOccupy(param(bill, "BUDGETOCCUPYANDUSE", REQUEST, line(project, b1, 200, MAY, 1L)));
        update.executeEffect(param(bill, "BUDGETOCCUPYANDUSE", REQUEST, line(project, b1, 250, MAY, 1L)));
        // Usage gets the full 250, and the extra 250 - 200 = 50 lands in occupation, on the total
        // record and on the B1 row alike.
        assertEquals("0/250/50", amts(total(project), "tpreoccupyusageamt", "tusageamt", "toccupyamt"));
        assertEquals("0/250/50", amts(detail("pmas_tbudgetctrldetail", b1), "preoccupyusageamt", "usageamt", "occupyamt"));
    }

    @Test
    void handOverMovesOccupationRecordsAndReturnsAmounts() {
        DynamicObject project = project("P1", "CTRL_YEARBUDGET");
        DynamicObject b1 = budget("B1");
        totalCtrl(project, 1000, b1, 600);
        yearCtrl(project, 2026, 500, b1, 300);
        DynamicObject source = bill("S-1");
        // The source bill occupies 500 on B1 and takes effect, so its active record is an EXEC of
        // 500.
        BudgetParam occupied = param(source, OCCUPY, REQUEST, line(project, b1, 500, MAY, 0L));
        update.occupyOccupy(occupied);
        update.occupyEffect(occupied);
        DynamicObject target = bill("T-1");
        // LinkedHashMap keeps entries 71 and 72 in insertion order, so the target's records come
        // out as 120 then 80.
        Map<Long, BigDecimal> entries = new LinkedHashMap<>();
        entries.put(71L, amt(120));
        entries.put(72L, amt(80));
        Map<String, Object> hand = new HashMap<>();
        hand.put("projectId", project.getPkValue());
        hand.put("proBudgetId", b1.getPkValue());
        hand.put("entryAmt", entries);
        hand.put("bill", target);
        hand.put("sourceBillId", source.getPkValue());
        hand.put("budgetAction", "execProjectBudget");
        hand.put("isCancel", false);

        // Hand-over is expected to invalidate the source's EXEC of 500, write a new one of 500 -
        // (120 + 80) = 300, and give the target one EXEC record per entry.
        update.transmissionBudget(hand);
        assertEquals("TAKE_OPERATION/TAKEOPERATION/500 EXEC_OPERATION/TAKEOPERATION/500x EXEC_OPERATION/TAKEOPERATION/300",
                records(source));
        assertEquals("EXEC_OPERATION/TAKEOPERATION/120 EXEC_OPERATION/TAKEOPERATION/80", records(target));
        // Clearing reverses the hand-over: the 300 record is invalidated, a fresh EXEC of the full
        // 500 is written for the source, and the target's records are invalidated.
        hand.put("budgetAction", "clearProjectBudget");
        update.transmissionBudget(hand);
        assertEquals("TAKE_OPERATION/TAKEOPERATION/500 EXEC_OPERATION/TAKEOPERATION/500x EXEC_OPERATION/TAKEOPERATION/300x"
                + " EXEC_OPERATION/TAKEOPERATION/500", records(source));
        assertEquals("EXEC_OPERATION/TAKEOPERATION/120x EXEC_OPERATION/TAKEOPERATION/80x", records(target));

        Map<String, Object> back = new HashMap<>();
        // A map holding only an int project key and an amount is expected to leave occupation at
        // 500.
        back.put("projectId", ((Number) project.getPkValue()).intValue());
        back.put("amount", amt(100));
        update.executeReturnOccupyBudget(back);
        assertEquals("500", amts(total(project), "toccupyamt"));
        back.put("projectId", project.getPkValue());
        back.put("proBudgetId", b1.getPkValue());
        back.put("period", MAY);
        back.put("budgetTarget", OCCUPY);
        back.put("bill", target);
        back.put("entryId", 71L);
        // With project, budget, period, target, bill and entry given, the 100 comes off both the
        // total and the B1 row (500 - 100 = 400), and the target gets a RETURN record of 100.
        update.executeReturnOccupyBudget(back);
        assertEquals("400 400", amts(total(project), "toccupyamt") + " " + amts(detail("pmas_tbudgetctrldetail", b1), "occupyamt"));

        // Usage amounts are set directly so the usage return has something to take from: 300 on
        // the total and year records, 200 on both B1 rows.
        DynamicObject ctrl = total(project);
        ctrl.set("tusageamt", amt(300));
        ctrl.getDynamicObjectCollection("tbudgetctrldetail").get(0).set("usageamt", amt(200));
        save(ctrl);
        DynamicObject year = yearTotal(project, 2026);
        year.set("yusageamt", amt(300));
        save(year);
        DynamicObject yearDetail = detail("pmas_ybudgetctrldetail", b1);
        yearDetail.set("usageamt", amt(200));
        save(yearDetail);
        back.put("budgetTarget", USE);
        back.put("amount", amt(60));
        back.put("entryId", 72L);
        // Returning 60 in this year's period lowers all four figures by 60: 300 to 240 and 200 to
        // 140.
        update.executeReturnUsageBudget(back);
        assertEquals("240 140 240 140", amts(total(project), "tusageamt") + " " + amts(detail("pmas_tbudgetctrldetail", b1), "usageamt")
                + " " + amts(yearTotal(project, 2026), "yusageamt") + " " + amts(detail("pmas_ybudgetctrldetail", b1), "usageamt"));
        assertEquals("EXEC_OPERATION/TAKEOPERATION/120x EXEC_OPERATION/TAKEOPERATION/80x RETURN_OPERATION/TAKEOPERATION/100"
                + " RETURN_OPERATION/EXECOPERATION/60", records(target));
        back.put("period", date(2025, 5, 1));
        back.put("entryId", 73L);
        // With a period a year earlier, which has no year record, the 60 still comes off the total
        // record and its B1 row (240 to 180, 140 to 80). The year record stays at 240, and another
        // RETURN record of 60 is written.
        update.executeReturnUsageBudget(back);
        assertEquals("180 80 240 true", amts(total(project), "tusageamt") + " " + amts(detail("pmas_tbudgetctrldetail", b1), "usageamt")
                + " " + amts(yearTotal(project, 2026), "yusageamt") + " " + records(target).endsWith("/60 RETURN_OPERATION/EXECOPERATION/60"));
    }

    @Test
    void formulaConditionTriesEachSourceEntity() {
        DynamicObject bill = bill("F-1");
        // The expression needs both the bill's own number and a source entity that is found
        // through the bill tracker records.
        String condition = "{\"expression\":\"billno == 'F-1' && GetSrcEntityNumber() == 'pmct_src'\"}";
        ProjectCloudFunctionHelper helper = new ProjectCloudFunctionHelper();
        assertEquals(false, helper.checkFunctionCondition(condition, bill));
        // A tracker from another source entity is not enough.
        save(record("botp_billtracker", "sbillentity", "pmct_other", "sbillid", 5L, "tbillentity", "pmct_outcontract", "tbillid", bill.getPkValue()));
        assertEquals(false, helper.checkFunctionCondition(condition, bill));
        // Once a second tracker points at pmct_src the condition holds, so each source entity of
        // the bill is tried, not only the first.
        save(record("botp_billtracker", "sbillentity", "pmct_src", "sbillid", 6L, "tbillentity", "pmct_outcontract", "tbillid", bill.getPkValue()));
        assertEquals(true, helper.checkFunctionCondition(condition, bill));
        // Without the source function, only the field comparison decides the result.
        assertEquals(true, helper.checkFunctionCondition("{\"expression\":\"billno == 'F-1'\"}", bill));
        assertEquals(false, helper.checkFunctionCondition("{\"expression\":\"billno == 'F-2'\"}", bill));
    }
}
