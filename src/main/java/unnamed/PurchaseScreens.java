/*
 * Builds the screens for buying a plan and paying for it. PurchaseContent keeps the loaded plans
 * and networks, the chosen plan, currency, network and payment, plus error and busy flags, all in
 * remembered state. It lists PlanCard rows, currency chips and networks filtered to the chosen
 * currency, and CreateOrderAction is built over that state. Once paymentState holds a Payment,
 * PaymentStatusContent replaces the selection UI and gets a ValueSetter over paymentState as its
 * onPaymentChange. Each composable opens a restart group, builds change bits to decide between
 * rendering and skipToGroupEnd, and ends by registering a restart block. The static helpers give
 * error text, clipboard copy and the QR bitmap of the receiving address.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlin.text.StringsKt;

public abstract class PurchaseScreens {

    /**
     * Six chain ids held in the order listed.
     */
    public static final List supportedChains = CollectionsKt.listOf(new String[]{"bsc", "polygon", "arbitrum", "base", "solana", "tron"});

    /**
     * Per-chain note text, keyed by the same six ids as supportedChains. PurchaseContent looks up
     * each network row's id here and shows an empty line when the id has no entry.
     */
    public static final Map networkFeeNotes = MapsKt.mapOf(new Pair("tron",
            "\u624b\u7eed\u8d39\u8f83\u9ad8\uff0c\u5e38\u5728 1 U \u4ee5\u4e0a"),
            new Pair("bsc", "\u624b\u7eed\u8d39\u7ea6 0.01 U\uff0c\u4ea4\u6613\u6240\u63d0\u5e01\u65b9\u4fbf"),
            new Pair("polygon", "\u624b\u7eed\u8d39\u5f88\u4f4e"), new Pair("arbitrum", "\u624b\u7eed\u8d39\u5f88\u4f4e"),
            new Pair("base", "\u624b\u7eed\u8d39\u5f88\u4f4e"), new Pair("solana", "\u624b\u7eed\u8d39\u5f88\u4f4e"));

    /**
     * Renders one payment. A status of "paid" shows a confirmation card and returns early. Any
     * other status shows a countdown, the exact amount, the network, a QR code and the address
     * with copy buttons, and a form to submit a transaction hash. The 32 and 16 bits of flags
     * describe whether payment changed, and onPaymentChange is passed to both the status job and
     * the submit action.
     */
    public static final void PaymentStatusContent(Payment payment, Function1 onPaymentChange, UiComposer composer, int flags) {
        NodeSetter setModifier = UiConstants.setModifier;
        NodeSetter setKeyHash = UiConstants.setKeyHash;
        NodeSetter setLocals = UiConstants.setLocals;
        NodeSetter setPolicy = UiConstants.setPolicy;
        String address = payment.address;
        composer.startRestartGroup(489901174);
        // Adds 32 when payment is a different instance, else 16. Example: PurchaseContent passes
        // 390; with an unchanged payment dirty is 406, and 406 & 0x93 is 146, so the second
        // argument is false. With a new payment dirty is 422, which masks to 130, so it is true.
        int dirty = flags | (composer.changedInstance(payment) ? 32 : 16);
        // When shouldExecute returns false, the else branch at the end calls skipToGroupEnd and
        // nothing below is rebuilt.
        if (composer.shouldExecute(dirty & 1, (dirty & 0x93) != 146)) {
            Context context = (Context) composer.consume(LocalKeys.context);
            // Each remembered value uses one pattern: read the slot, and if it holds the EMPTY
            // marker, create the value and store it. The reads from here to the QR image run in
            // the same order on every pass, with no branch between them, so each one finds the
            // value it stored.
            Object scopeValue = composer.rememberedValue();
            EmptyMarker empty = Singletons.EMPTY;
            if (scopeValue == empty) {
                scopeValue = Effects.rememberScope(composer);
                composer.updateRememberedValue(scopeValue);
            }
            CoroutineScope scope = (CoroutineScope) scopeValue;
            Object clockValue = composer.rememberedValue();
            if (clockValue == empty) {
                // The timestamp is taken once, on the first pass, and then reused. The countdown
                // below reads clock.millis(), and the same object is handed to PaymentCheckJob.
                long currentTimeMillis = System.currentTimeMillis();
                clockValue = new Timestamped(currentTimeMillis);
                composer.updateRememberedValue(clockValue);
            }
            Timestamped clock = (Timestamped) clockValue;
            Object txHashValue = composer.rememberedValue();
            if (txHashValue == empty) {
                // The hash field starts empty, so the submit button stays disabled until at least
                // 64 characters are typed.
                txHashValue = StateSupport.mutableStateOf("");
                composer.updateRememberedValue(txHashValue);
            }
            MutableValue txHash = (MutableValue) txHashValue;
            Object errorValue = composer.rememberedValue();
            if (errorValue == empty) {
                // A null error means no error line is drawn under the submit button.
                errorValue = StateSupport.mutableStateOf(null);
                composer.updateRememberedValue(errorValue);
            }
            MutableValue error = (MutableValue) errorValue;
            Object submittingValue = composer.rememberedValue();
            if (submittingValue == empty) {
                // Set while a submission is running. It both disables the button and feeds the
                // LoadingLabel shown inside it.
                submittingValue = StateSupport.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(submittingValue);
            }
            MutableValue submitting = (MutableValue) submittingValue;
            String currency = payment.currency;
            String status = payment.status;
            // The QR bitmap is rebuilt only when the address differs from the last pass or nothing
            // is stored yet. Encoding fills 262144 pixels, so this keeps that work out of ordinary
            // recompositions.
            boolean addressChanged = composer.changed(address);
            Object qrValue = composer.rememberedValue();
            if (addressChanged || qrValue == empty) {
                Bitmap bitmap = createQrBitmap(address);
                BitmapImage image = new BitmapImage(bitmap);
                composer.updateRememberedValue(image);
                qrValue = image;
            }
            BitmapImage qrImage = (BitmapImage) qrValue;
            String paymentId = payment.id;
            // The status job is rebuilt when either the payment or the context instance changes.
            // It is launched with payment.id as its key.
            boolean effectChanged = composer.changedInstance(payment) | composer.changedInstance(context);
            Object effectValue = composer.rememberedValue();
            if (effectChanged || effectValue == empty) {
                effectValue = new PaymentCheckJob(payment, clock, context, onPaymentChange, null);
                composer.updateRememberedValue(effectValue);
            }
            Effects.launched((Function2) effectValue, composer, paymentId);
            // Exact string match. Any status other than "paid", including "expired", takes the
            // pending layout below.
            boolean paid = status.equals("paid");
            NodeFactory nodeFactory = NodeFactories.constructor;
            if (paid) {
                composer.startReplaceGroup(347841998);
                // Full-width rounded card on the surface color with 20 padding on both axes. It
                // holds a column with the two confirmation texts.
                UiModifier cardModifier = CommonSupport.padding(ModifierExtras.background(Sizing.fillWidth, AppColors.surface, CornerShapes.rounded(14.0F)), 20.0F, 20.0F);
                MeasurePolicy columnPolicy = ColumnLayout.policy(LayoutSupport.topArrangement, UiConstants.startAlignment, composer, 0);
                int keyHash = Long.hashCode(composer.compoundKeyHash);
                Map locals = composer.currentLocals();
                UiModifier materialized = UiSupport.materialize(composer, cardModifier);
                // Node sequence used for every layout in this file: create a node on insertion,
                // otherwise reuse the current one, then push the measure policy, locals, key hash
                // and modifier. A matching end(true) closes it.
                composer.startReusableNode();
                if (composer.inserting) {
                    composer.createNode(nodeFactory);
                } else {
                    composer.useNode();
                }
                StateSupport.update(setPolicy, composer, columnPolicy);
                StateSupport.update(setLocals, composer, locals);
                StateSupport.update(setKeyHash, composer, keyHash);
                StateSupport.updateKeyHash(composer);
                StateSupport.update(setModifier, composer, materialized);
                long titleSize = Units.sp(24);
                Texts.text("\u5df2\u5230\u8d26", null, AppColors.accent, titleSize, TextWeight.bold, null, 0L, 0L, 0, false, 0, 0, null, composer, 1597446,
                        262058);
                Texts.text("\u5957\u9910\u5df2\u5f00\u901a\uff0c\u53ef\u4ee5\u5728\u8bbe\u7f6e\u9875\u67e5\u770b\u5230\u671f\u65f6\u95f4\u548c\u6d41\u91cf\u3002",
                        null, AppColors.muted, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262138);
                // end(true) closes the card column and end(false) closes replace group 347841998.
                composer.end(true);
                composer.end(false);
                // Returning early skips the shared tail, so this branch closes the restart group
                // itself and registers a restart block with variant 1 rather than 0.
                RestartScope restartScope = composer.endRestartGroup();
                if (restartScope != null) {
                    restartScope.updateBlock = new PaymentStatusRestart(payment, onPaymentChange, flags, (byte) 1);
                }
                return;
            }
            // An empty replace group with its own key marks the pending path, so it never shares a
            // group key with the paid branch.
            composer.startReplaceGroup(348147596);
            composer.end(false);
            // Whole seconds until expiresAt, clamped at zero. Example: expiry 605000 ms ahead
            // gives 605 s, which prints as 10 minutes and "05" seconds through the %02d format.
            long secondsLeft = (payment.expiresAt.toEpochMilli() - clock.millis()) / 1000L;
            if (secondsLeft < 0L) {
                secondsLeft = 0L;
            }
            // If the status is "expired" or no time is left, the fixed expiry message replaces the
            // countdown.
            String countdown = !status.equals("expired") && secondsLeft != 0L
                    ? "\u8bf7\u5728 " + secondsLeft / 60L + ":"
                    + String.format("%02d", Arrays.copyOf(new Object[]{Long.valueOf(secondsLeft % 60L)}, 1))
                    + " \u5185\u8f6c\u8d26"
                    : "\u8ba2\u5355\u5df2\u8fc7\u671f\u3002\u5982\u679c\u5df2\u7ecf\u8f6c\u8d26\uff0c\u53ef\u4ee5\u5728\u4e0b\u65b9\u63d0\u4ea4\u4ea4\u6613\u54c8\u5e0c\u3002";
            long mutedColor = AppColors.muted;
            Texts.text(countdown, null, mutedColor, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 0, 262138);
            UiModifier base = ModifierRoot.empty;
            Units.spacer(composer, Sizes.height(base, 12.0F));
            Texts.text("\u8f6c\u8d26\u91d1\u989d\uff08" + currency + "\uff09", null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false,
                    0, 0, null, composer, 24576, 262122);
            int centerVertically = UiConstants.centerVertical;
            // Row holding the amount and its copy button. It is closed by end(true) after the
            // button.
            MeasurePolicy rowPolicy = RowLayout.policy(LayoutSupport.startArrangement, centerVertically, composer, 48);
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            Map locals = composer.currentLocals();
            UiModifier rowModifier = UiSupport.materialize(composer, base);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            StateSupport.update(setPolicy, composer, rowPolicy);
            StateSupport.update(setLocals, composer, locals);
            StateSupport.update(setKeyHash, composer, keyHash);
            StateSupport.updateKeyHash(composer);
            StateSupport.update(setModifier, composer, rowModifier);
            String amount = payment.amount;
            long amountSize = Units.sp(32);
            Object bold = TextWeight.bold;
            // Weight 1 with fill lets the large amount take all the width the copy button leaves
            // free.
            Texts.text(amount, new WeightModifier(1.0F, true), 0L, amountSize, bold, null, 0L, 0L, 0, false, 0, 0, null, composer, 1597440, 262060);
            // CopyPaymentField variant 1 is used for the amount. The address button below uses
            // variant 0 over the same context and payment.
            boolean copyAmountChanged = composer.changedInstance(context) | composer.changedInstance(payment);
            Object copyAmountValue = composer.rememberedValue();
            if (copyAmountChanged || copyAmountValue == empty) {
                copyAmountValue = new CopyPaymentField(context, payment, (byte) 1);
                composer.updateRememberedValue(copyAmountValue);
            }
            TextButtons.textButton((Function0) copyAmountValue, null, false, null, null, null, null, Helpers.copyAmountLabel, composer, 805306368);
            composer.end(true);
            long warningColor = AppColors.warning;
            Texts.text("\u8bf7\u4e00\u5206\u4e0d\u5dee\u5730\u8f6c\u8fd9\u4e2a\u6570\uff1a\u7cfb\u7edf\u9760\u5c3e\u6570\u8bc6\u522b\u662f\u4f60\u7684\u4ed8\u6b3e\u3002",
                    null, warningColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262122);
            Units.spacer(composer, Sizes.height(base, 16.0F));
            Texts.text("\u7f51\u7edc", null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262122);
            Texts.text(payment.network + " \u4e0a\u7684 " + currency, null, 0L, Units.sp(16), null, null, 0L, 0L, 0, false, 0, 0, null, composer,
                    24576, 262126);
            Texts.text("\u53ea\u80fd\u901a\u8fc7\u8fd9\u4e2a\u7f51\u7edc\u8f6c\u8d26\uff0c\u8f6c\u9519\u7f51\u7edc\u8d44\u91d1\u65e0\u6cd5\u627e\u56de\u3002",
                    null, warningColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262122);
            Units.spacer(composer, Sizes.height(base, 16.0F));
            // 200-unit square on the light color with 8 padding around the QR image. AlignModifier
            // centers it in the column.
            UiModifier qrModifier = CommonSupport.padding(ModifierExtras.background(Sizing.size(base, 200.0F), BaseColors.light, CornerShapes.rounded(8.0F)), 8.0F, 8.0F);
            int center = LayoutKeys.center;
            ImageSupport.image(qrImage, "\u6536\u6b3e\u5730\u5740\u4e8c\u7ef4\u7801", qrModifier.then(new AlignModifier(center)), composer, 48);
            Units.spacer(composer, Sizes.height(base, 10.0F));
            Texts.text("\u6536\u6b3e\u5730\u5740", null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582,
                    262122);
            // The address is drawn in a monospace font.
            Texts.text(address, null, 0L, Units.sp(14), null, Fonts.monospace, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 261998);
            boolean copyAddressChanged = composer.changedInstance(context) | composer.changedInstance(payment);
            Object copyAddressValue = composer.rememberedValue();
            if (copyAddressChanged || copyAddressValue == empty) {
                copyAddressValue = new CopyPaymentField(context, payment, (byte) 0);
                composer.updateRememberedValue(copyAddressValue);
            }
            TextButtons.textButton((Function0) copyAddressValue, null, false, null, null, null, null, Helpers.copyAddressLabel, composer, 805306368);
            Units.spacer(composer, Sizes.height(base, 16.0F));
            Texts.text("\u7b49\u5f85\u5230\u8d26\u2026\u94fe\u4e0a\u786e\u8ba4\u540e\u7ea6 1 \u5206\u949f\u5185\u81ea\u52a8\u5f00\u901a\uff0c\u4e0d\u7528\u505c\u7559\u5728\u8fd9\u4e2a\u9875\u9762\u3002",
                    null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262122);
            Units.spacer(composer, Sizes.height(base, 24.0F));
            Texts.text("\u5df2\u7ecf\u8f6c\u8d26\u4f46\u6ca1\u6709\u81ea\u52a8\u5230\u8d26\uff1f", null, 0L, Units.sp(15), null,
                    null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262126);
            Texts.text("\u4f8b\u5982\u4ea4\u6613\u6240\u63d0\u5e01\u4e0d\u652f\u6301\u8fd9\u4e48\u591a\u4f4d\u5c0f\u6570\u3002\u53ea\u8981\u91d1\u989d\u4e0d\u4f4e\u4e8e\u5957\u9910\u4ef7\uff0c\u586b\u5199\u4ea4\u6613\u54c8\u5e0c\u5373\u53ef\u5f00\u901a\u3002",
                    null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262122);
            String txHashText = (String) txHash.getValue();
            UiModifier fillWidth = Sizing.fillWidth;
            KeyboardConfig keyboard = new KeyboardConfig(2, 123);
            Object onTxHashValue = composer.rememberedValue();
            // Built only once, with no change check, because txHash is itself a remembered state
            // object that lives as long as this composition.
            if (onTxHashValue == empty) {
                onTxHashValue = new ValueSetter(txHash, (byte) 8);
                composer.updateRememberedValue(onTxHashValue);
            }
            ComposeWidgets.outlinedField(txHashText, (Function1) onTxHashValue, fillWidth, false, null, Helpers.txHashLabel, null, null, keyboard, null, true, 0, 0, null, null, composer, 1573296,
                    12779520, 8224696);
            // A transaction hash is at least 64 characters long
            boolean canSubmit = !(Boolean) submitting.getValue() && ((String) txHash.getValue()).length() >= 64;
            // The submit action captures scope, context and payment, so it is rebuilt when any of
            // them changes. It also writes to submitting and error, reads txHash and passes
            // results to onPaymentChange.
            boolean submitChanged = composer.changedInstance(scope) | composer.changedInstance(context) | composer.changedInstance(payment);
            Object submitValue = composer.rememberedValue();
            if (submitChanged || submitValue == empty) {
                submitValue = new SubmitTxHashAction(scope, submitting, error, context, payment, txHash, onPaymentChange);
                composer.updateRememberedValue(submitValue);
            }
            // Enabled only by canSubmit. The label is a LoadingLabel tied to submitting.
            Widgets.button((Function0) submitValue, null, canSubmit, null, null, null, null, null, Lambdas.composable(-372946298, new LoadingLabel(submitting, (byte) 6), composer), composer,
                    805306368, 506);
            String errorText = (String) error.getValue();
            // Two adjacent group keys separate the no-error and error branches. The error text is
            // drawn in the error color at size 13.
            if (errorText == null) {
                composer.startReplaceGroup(350657293);
                composer.end(false);
            } else {
                composer.startReplaceGroup(350657294);
                Texts.text(errorText, null, AppColors.error, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262122);
                composer.end(false);
            }
            // Closing section built from SectionContent over the same payment.
            Components.section(null, Lambdas.composable(933955379, new SectionContent(payment, (byte) 20), composer), composer, 48);
        } else {
            composer.skipToGroupEnd();
        }
        // The normal path ends here. Restart variant 0 re-invokes this function with the original
        // payment, callback and flags.
        RestartScope restartScope = composer.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new PaymentStatusRestart(payment, onPaymentChange, flags, (byte) 0);
        }
    }

    /**
     * Renders one selectable plan row. The left column has the name, an optional discount label
     * and a days/reset/traffic line. The right column has the price and, for plans of two months
     * or more, a per-month price. monthlyPlan may be null, and then no discount is shown.
     */
    public static final void PlanCard(Plan plan, boolean selected, Plan monthlyPlan, Function0 onClick, UiComposer composer, int flags) {
        Plan referencePlan = monthlyPlan;
        int days = plan.days;
        composer.startRestartGroup(949916867);
        // One pair of bits per argument: plan 4/2, selected 32/16, monthlyPlan 256/128, onClick
        // 2048/1024. With flags 0, as PurchaseContent passes, and all four unchanged, dirty is
        // 1170, which equals 1170 under the 0x493 mask. That makes the second argument false.
        int dirty = flags | (composer.changedInstance(plan) ? 4 : 2) | (composer.changedBoolean(selected) ? 32 : 16)
                | (composer.changedInstance(monthlyPlan) ? 256 : 128) | (composer.changedInstance(onClick) ? 2048 : 1024);
        if (composer.shouldExecute(dirty & 1, (dirty & 0x493) != 1170)) {
            String price = plan.price;
            // Months are days / 30 rounded to the nearest whole number, clamped to the int range
            // and raised to at least 1. Examples: 90 days gives 3, 45 days gives 1.5 then 2, and
            // 10 days rounds to 0 and becomes 1.
            double months = days / 30.0;
            if (Double.isNaN(months)) {
                throw new IllegalArgumentException("Cannot round NaN value.");
            }
            int monthCount;
            if (months > Integer.MAX_VALUE) {
                monthCount = Integer.MAX_VALUE;
            } else if (months < Integer.MIN_VALUE) {
                monthCount = Integer.MIN_VALUE;
            } else {
                monthCount = (int) Math.round(months);
            }
            if (monthCount < 1) {
                monthCount = 1;
            }
            // Discount compared with paying the monthly plan for the same number of months
            String discount;
            // A discount needs a monthly reference plan and monthCount above 1. A one-month plan
            // clears referencePlan, so it is never compared with itself.
            if (monthlyPlan != null) {
                if (monthCount <= 1) {
                    referencePlan = null;
                }
                if (referencePlan != null) {
                    // Ratio of this price to the monthly price times monthCount. Both prices go
                    // through Double.parseDouble, so a non-numeric price throws
                    // NumberFormatException.
                    double ratio = Double.parseDouble(price) / (Double.parseDouble(referencePlan.price) * monthCount);
                    // Below 0.995 the ratio times 10 is printed with one decimal, and a trailing
                    // ".0" before the suffix becomes a space. Example: monthly 10 and 90-day 27
                    // gives 0.9, then "9.0", then "9" plus the suffix, while 25.5 gives "8.5".
                    // 29.9 over 30 is 0.9967, so no label is shown.
                    if (ratio < 0.995) {
                        discount = StringsKt.replace(String.format("%.1f \u6298",
                                Arrays.copyOf(new Object[]{Double.valueOf(ratio * 10.0)}, 1)), ".0 \u6298", " \u6298", false);
                    } else {
                        discount = null;
                    }
                } else {
                    discount = null;
                }
            } else {
                discount = null;
            }
            UiModifier paddedRow = CommonSupport.paddingHorizontal(Sizing.fillWidth, 0.0F, 4.0F, 1);
            long surfaceColor = AppColors.surface;
            UiModifier cardBackground = ModifierExtras.background(paddedRow, surfaceColor, CornerShapes.rounded(14.0F));
            // An unselected card's border uses the same surface color as its background, so only
            // the selected card shows an accent outline.
            long borderColor = selected ? AppColors.accent : surfaceColor;
            RoundedShape shape = CornerShapes.rounded(14.0F);
            SolidBrush brush = new SolidBrush(borderColor);
            // The click target covers the whole bordered card. Padding of 18 and 14 is applied
            // inside it.
            UiModifier cardModifier = CommonSupport.padding(ModifierExtras.clickable(cardBackground.then(new BorderModifier(1.5F, brush, shape)), false, null, onClick, 15), 18.0F, 14.0F);
            int centerVertically = UiConstants.centerVertical;
            int start = LayoutSupport.startArrangement;
            MeasurePolicy rowPolicy = RowLayout.policy(start, centerVertically, composer, 48);
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            Map locals = composer.currentLocals();
            UiModifier materialized = UiSupport.materialize(composer, cardModifier);
            composer.startReusableNode();
            boolean inserting = composer.inserting;
            NodeFactory nodeFactory = NodeFactories.constructor;
            if (inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            NodeSetter setPolicy = UiConstants.setPolicy;
            StateSupport.update(setPolicy, composer, rowPolicy);
            NodeSetter setLocals = UiConstants.setLocals;
            StateSupport.update(setLocals, composer, locals);
            Integer keyHashValue = keyHash;
            NodeSetter setKeyHash = UiConstants.setKeyHash;
            StateSupport.update(setKeyHash, composer, keyHashValue);
            StateSupport.updateKeyHash(composer);
            NodeSetter setModifier = UiConstants.setModifier;
            StateSupport.update(setModifier, composer, materialized);
            // The info column has weight 1, so the price column is pushed to the row's end.
            WeightModifier weight = new WeightModifier(1.0F, true);
            int verticalTop = LayoutSupport.topArrangement;
            MeasurePolicy infoPolicy = ColumnLayout.policy(verticalTop, UiConstants.startAlignment, composer, 0);
            int infoKeyHash = Long.hashCode(composer.compoundKeyHash);
            Map infoLocals = composer.currentLocals();
            UiModifier infoModifier = UiSupport.materialize(composer, weight);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            StateSupport.update(setPolicy, composer, infoPolicy);
            StateSupport.update(setLocals, composer, infoLocals);
            StateSupport.update(setKeyHash, composer, infoKeyHash);
            StateSupport.updateKeyHash(composer);
            StateSupport.update(setModifier, composer, infoModifier);
            MeasurePolicy titlePolicy = RowLayout.policy(start, centerVertically, composer, 48);
            int titleKeyHash = Long.hashCode(composer.compoundKeyHash);
            Map titleLocals = composer.currentLocals();
            UiModifier base = ModifierRoot.empty;
            UiModifier titleModifier = UiSupport.materialize(composer, base);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            StateSupport.update(setPolicy, composer, titlePolicy);
            StateSupport.update(setLocals, composer, titleLocals);
            StateSupport.update(setKeyHash, composer, titleKeyHash);
            StateSupport.updateKeyHash(composer);
            StateSupport.update(setModifier, composer, titleModifier);
            String name = plan.name;
            long nameSize = Units.sp(17);
            Object bold = TextWeight.bold;
            Texts.text(name, null, 0L, nameSize, bold, null, 0L, 0L, 0, false, 0, 0, null, composer, 1597440, 262062);
            // The discount follows the name on the same row, with two leading spaces.
            if (discount == null) {
                composer.startReplaceGroup(871210298);
            } else {
                composer.startReplaceGroup(871210299);
                Texts.text("  ".concat(discount), null, AppColors.accent, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262122);
            }
            composer.end(false);
            composer.end(true);
            int resetDays = plan.resetDays;
            long trafficBytes = plan.trafficBytes;
            // Traffic that is an exact multiple of 10^9 bytes is shown as decimal GB, so
            // 100000000000 becomes "100 GB" and 0 becomes "0 GB". Other values, such as
            // 1500000000, go through Formats.formatBytes.
            String details = days + " \u5929 \u00b7 \u6bcf " + resetDays + " \u5929 "
                    + (trafficBytes % 1000000000L == 0L ? trafficBytes / 1000000000L + " GB" : Formats.formatBytes(trafficBytes));
            long mutedColor = AppColors.muted;
            Texts.text(details, null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262122);
            composer.end(true);
            // The price column is aligned to the end.
            MeasurePolicy pricePolicy = ColumnLayout.policy(verticalTop, LayoutKeys.end, composer, 48);
            int priceKeyHash = Long.hashCode(composer.compoundKeyHash);
            Map priceLocals = composer.currentLocals();
            UiModifier priceModifier = UiSupport.materialize(composer, base);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            StateSupport.update(setPolicy, composer, pricePolicy);
            StateSupport.update(setLocals, composer, priceLocals);
            StateSupport.update(setKeyHash, composer, priceKeyHash);
            StateSupport.updateKeyHash(composer);
            StateSupport.update(setModifier, composer, priceModifier);
            // The price string is parsed as a BigDecimal, which throws NumberFormatException on
            // bad input. Zero of any scale prints as "0". Other values lose trailing zeros and
            // print without an exponent: "12.50" becomes "12.5", and "100.00" becomes 1E+2, then
            // "100".
            BigDecimal decimal = new BigDecimal(price);
            Texts.text((decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
                    .toPlainString() + " U", null, 0L, Units.sp(22), bold, null, 0L, 0L, 0, false, 0, 0, null, composer, 1597440,
                    262062);
            // Per-month price uses two decimals. Example: 27 over 3 months prints "9.00".
            if (monthCount > 1) {
                composer.startReplaceGroup(1491097022);
                Texts.text("\u7ea6 "
                        + String.format("%.2f",
                        Arrays.copyOf(new Object[]{Double.valueOf(Double.parseDouble(price) / monthCount)}, 1)) + " U / \u6708",
                        null, mutedColor, Units.sp(12), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262122);
            } else {
                composer.startReplaceGroup(-1020530706);
            }
            // Closes the replace group, the price column and the outer card row, in that order.
            composer.end(false);
            composer.end(true);
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        RestartScope restartScope = composer.endRestartGroup();
        if (restartScope != null) {
            // The restart block re-invokes PlanCard with the same five arguments and flags.
            restartScope.updateBlock = new PlanCardRestart(plan, selected, monthlyPlan, onClick, flags);
        }
    }

    /**
     * Top-level purchase screen. It loads plans and networks, derives the selected plan and
     * network from state, then shows either the selection form or PaymentStatusContent for the
     * current payment. An error line goes below either one.
     */
    public static final void PurchaseContent(Function0 onBack, UiComposer composer, int flags) {
        NodeSetter setModifier = UiConstants.setModifier;
        NodeSetter setKeyHash = UiConstants.setKeyHash;
        NodeSetter setLocals = UiConstants.setLocals;
        NodeSetter setPolicy = UiConstants.setPolicy;
        int top = LayoutKeys.top;
        int start = LayoutSupport.startArrangement;
        int alignStart = UiConstants.startAlignment;
        int verticalTop = LayoutSupport.topArrangement;
        composer.startRestartGroup(-638924077);
        // onBack is the only argument tracked: 4 if changed, 2 if not. Skipping is possible only
        // when dirty & 3 equals 2.
        int dirty = flags | (composer.changedInstance(onBack) ? 4 : 2);
        if (composer.shouldExecute(dirty & 1, (dirty & 3) != 2)) {
            Context context = (Context) composer.consume(LocalKeys.context);
            Object scopeValue = composer.rememberedValue();
            EmptyMarker empty = Singletons.EMPTY;
            if (scopeValue == empty) {
                scopeValue = Effects.rememberScope(composer);
                composer.updateRememberedValue(scopeValue);
            }
            CoroutineScope scope = (CoroutineScope) scopeValue;
            Object plansValue = composer.rememberedValue();
            // One empty list instance is the initial value of both plans and networks.
            List noItems = CollectionsKt.emptyList();
            if (plansValue == empty) {
                plansValue = StateSupport.mutableStateOf(noItems);
                composer.updateRememberedValue(plansValue);
            }
            MutableValue plans = (MutableValue) plansValue;
            Object networksValue = composer.rememberedValue();
            if (networksValue == empty) {
                networksValue = StateSupport.mutableStateOf(noItems);
                composer.updateRememberedValue(networksValue);
            }
            MutableValue networks = (MutableValue) networksValue;
            Object currencyValue = composer.rememberedValue();
            if (currencyValue == empty) {
                // USDT is the default currency. The chips below offer only USDT and USDC.
                currencyValue = StateSupport.mutableStateOf("USDT");
                composer.updateRememberedValue(currencyValue);
            }
            MutableValue selectedCurrency = (MutableValue) currencyValue;
            Object networkValue = composer.rememberedValue();
            if (networkValue == empty) {
                // No network is chosen at first. The fallback step further down fills this in once
                // networks load.
                networkValue = StateSupport.mutableStateOf(null);
                composer.updateRememberedValue(networkValue);
            }
            MutableValue selectedNetwork = (MutableValue) networkValue;
            Object paymentValue = composer.rememberedValue();
            if (paymentValue == empty) {
                // Null payment means the selection form is shown. A non-null value switches the
                // screen to PaymentStatusContent.
                paymentValue = StateSupport.mutableStateOf(null);
                composer.updateRememberedValue(paymentValue);
            }
            MutableValue paymentState = (MutableValue) paymentValue;
            Object errorValue = composer.rememberedValue();
            if (errorValue == empty) {
                errorValue = StateSupport.mutableStateOf(null);
                composer.updateRememberedValue(errorValue);
            }
            MutableValue error = (MutableValue) errorValue;
            Object creatingValue = composer.rememberedValue();
            if (creatingValue == empty) {
                creatingValue = StateSupport.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(creatingValue);
            }
            MutableValue creating = (MutableValue) creatingValue;
            Object inviteValue = composer.rememberedValue();
            if (inviteValue == empty) {
                inviteValue = StateSupport.mutableStateOf(Boolean.FALSE);
                composer.updateRememberedValue(inviteValue);
            }
            MutableValue inviteApplied = (MutableValue) inviteValue;
            // onBack's change bits, 4 or 2, are moved left by three to 32 or 16 in the mask
            // backHandler receives.
            LayoutSupport.backHandler(false, onBack, composer, dirty << 3 & 0x70);
            boolean contextChanged = composer.changedInstance(context);
            Object loadValue = composer.rememberedValue();
            // The load task gets the plans, networks, error and inviteApplied states, and is
            // rebuilt when the context instance changes. Its launch key is the constant
            // Unit.INSTANCE.
            if (contextChanged || loadValue == empty) {
                loadValue = new DataLoadTask(context, plans, networks, error, inviteApplied, null);
                composer.updateRememberedValue(loadValue);
            }
            Effects.launched((Function2) loadValue, composer, Unit.INSTANCE);
            // The selected plan id starts null and is written only by a plan card's SelectAction.
            Object planIdValue = composer.rememberedValue();
            if (planIdValue == empty) {
                planIdValue = StateSupport.mutableStateOf(null);
                composer.updateRememberedValue(planIdValue);
            }
            MutableValue selectedPlanId = (MutableValue) planIdValue;
            // Linear search for the plan whose id equals the stored id. A null id never matches,
            // because String.equals(null) is false. In that case the first plan is used, and with
            // no plans the result is null. The default is derived on every pass and never written
            // back.
            Iterator planIterator = ((List) plans.getValue()).iterator();
            Object match;
            do {
                if (!planIterator.hasNext()) {
                    match = null;
                    break;
                }
                match = planIterator.next();
            } while (!((Plan) match).id.equals((String) selectedPlanId.getValue()));
            Plan selectedPlan = (Plan) match;
            if (selectedPlan == null) {
                selectedPlan = (Plan) CollectionsKt.firstOrNull((List) plans.getValue());
            }
            // Keeps only networks whose currency equals the selected currency, then sorts them
            // with ChainOrderComparator. The ids are collected to test the current choice.
            Iterable allNetworks = (List) networks.getValue();
            ArrayList matching = new ArrayList<>();
            for (Object item : allNetworks) {
                if (((NetworkOption) item).currency.equals((String) selectedCurrency.getValue())) {
                    matching.add(item);
                }
            }
            List sortedNetworks = CollectionsKt.sortedWith(matching, new ChainOrderComparator((byte) 9));
            ArrayList networkIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedNetworks, 10));
            Iterator networkIterator = sortedNetworks.iterator();
            while (networkIterator.hasNext()) {
                networkIds.add(((NetworkOption) networkIterator.next()).id);
            }
            // Fall back to the first network when the current choice is not offered for this currency
            if (!CollectionsKt.contains(networkIds, (String) selectedNetwork.getValue())) {
                NetworkOption firstNetwork = (NetworkOption) CollectionsKt.firstOrNull(sortedNetworks);
                selectedNetwork.setValue(firstNetwork != null ? firstNetwork.id : null);
            }
            // The whole screen is a vertically scrolling column that fills its size, with 20
            // padding.
            UiModifier screenModifier = CommonSupport.padding(Widgets.verticalScroll(Sizing.fillSize, Widgets.rememberScroll(composer)), 20.0F, 20.0F);
            MeasurePolicy screenPolicy = ColumnLayout.policy(verticalTop, alignStart, composer, 0);
            int keyHash = Long.hashCode(composer.compoundKeyHash);
            Map locals = composer.currentLocals();
            UiModifier materialized = UiSupport.materialize(composer, screenModifier);
            composer.startReusableNode();
            boolean inserting = composer.inserting;
            NodeFactory nodeFactory = NodeFactories.constructor;
            if (inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            StateSupport.update(setPolicy, composer, screenPolicy);
            StateSupport.update(setLocals, composer, locals);
            StateSupport.update(setKeyHash, composer, keyHash);
            StateSupport.updateKeyHash(composer);
            StateSupport.update(setModifier, composer, materialized);
            // Header row with the back button and the screen title. It is closed by end(true)
            // after the title.
            MeasurePolicy headerPolicy = RowLayout.policy(start, UiConstants.centerVertical, composer, 48);
            int headerKeyHash = Long.hashCode(composer.compoundKeyHash);
            Map headerLocals = composer.currentLocals();
            UiModifier base = ModifierRoot.empty;
            UiModifier headerModifier = UiSupport.materialize(composer, base);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(nodeFactory);
            } else {
                composer.useNode();
            }
            StateSupport.update(setPolicy, composer, headerPolicy);
            StateSupport.update(setLocals, composer, headerLocals);
            StateSupport.update(setKeyHash, composer, headerKeyHash);
            StateSupport.updateKeyHash(composer);
            StateSupport.update(setModifier, composer, headerModifier);
            // The low onBack bits (dirty & 0xe) are passed on, together with the fixed flags.
            Widgets.iconButton(onBack, null, false, null, null, null, CommonSupport.backIcon, composer, dirty & 0xe | 0x30000000, 510);
            Texts.text("\u8d2d\u4e70\u5957\u9910", null, 0L, Units.sp(20), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582,
                    262126);
            composer.end(true);
            Units.spacer(composer, Sizes.height(base, 12.0F));
            // Both branches open a replace group with a distinct key, so switching between the
            // form and the payment view replaces the whole block.
            Payment pendingPayment = (Payment) paymentState.getValue();
            if (pendingPayment == null) {
                composer.startReplaceGroup(-1831839499);
                // With no selected plan, plans have not arrived or loading failed, and the else
                // branch handles that.
                if (selectedPlan != null) {
                    composer.startReplaceGroup(-1831812033);
                    // The monthly reference is the first plan whose days are exactly 30. With
                    // none, every PlanCard gets null and shows no discount.
                    Iterator monthlyIterator = ((List) plans.getValue()).iterator();
                    Object monthlyMatch;
                    do {
                        if (!monthlyIterator.hasNext()) {
                            monthlyMatch = null;
                            break;
                        }
                        monthlyMatch = monthlyIterator.next();
                    } while (((Plan) monthlyMatch).days != 30);
                    Plan monthlyPlan = (Plan) monthlyMatch;
                    composer.startReplaceGroup(1880572689);
                    // Each plan gets a card. isSelected compares ids with the derived
                    // selectedPlan, so the first plan is highlighted before the user taps
                    // anything.
                    for (Plan plan : (List<Plan>) plans.getValue()) {
                        boolean isSelected = plan.id.equals(selectedPlan.id);
                        boolean planChanged = composer.changedInstance(plan);
                        Object selectValue = composer.rememberedValue();
                        if (planChanged || selectValue == empty) {
                            // The SelectAction holds the plan and the selectedPlanId state. It is
                            // rebuilt only when that plan instance changes.
                            selectValue = new SelectAction(plan, selectedPlanId, (byte) 20);
                            composer.updateRememberedValue(selectValue);
                        }
                        PlanCard(plan, isSelected, monthlyPlan, (Function0) selectValue, composer, 0);
                    }
                    composer.end(false);
                    // Note text comes from the remote config key purchase.renewNote, with the
                    // built-in text as the default when the key gives none.
                    String renewNote = ((RemoteConfigPayload) ComposeWidgets.collectState(RemoteConfig.configState, composer).getValue())
                            .text("purchase.renewNote",
                            "\u672a\u5230\u671f\u65f6\u7eed\u8d39\uff1a\u5230\u671f\u65f6\u95f4\u987a\u5ef6\uff0c\u6d41\u91cf\u7167\u5e38\u6bcf 30 \u5929\u91cd\u7f6e");
                    long mutedColor = AppColors.muted;
                    long noteSize = Units.sp(13);
                    Texts.text(renewNote, CommonSupport.paddingEdges(base, 0.0F, 4.0F, 0.0F, 13), mutedColor, noteSize, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24624,
                            262120);
                    // The invite note appears only after the load task has set inviteApplied to
                    // true.
                    if ((Boolean) inviteApplied.getValue()) {
                        composer.startReplaceGroup(1880586262);
                        Texts.text("\u5df2\u586b\u5199\u597d\u53cb\u7684\u9080\u8bf7\u7801\uff1a\u672c\u6b21\u8d2d\u4e70\u591a\u9001 7 \u5929",
                                null, AppColors.accent, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582, 262122);
                    } else {
                        composer.startReplaceGroup(-1831294023);
                    }
                    composer.end(false);
                    Units.spacer(composer, Sizes.height(base, 20.0F));
                    Texts.text("\u5e01\u79cd", null, mutedColor, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582,
                            262122);
                    // Currency chips are laid out with 8 units between them, aligned to the top.
                    MeasurePolicy chipsPolicy = Rows.measurePolicy(new SpacedArrangement(8.0F), top, composer, 6);
                    int chipsKeyHash = Long.hashCode(composer.compoundKeyHash);
                    Map chipsLocals = composer.currentLocals();
                    UiModifier chipsModifier = UiSupport.materialize(composer, base);
                    composer.startReusableNode();
                    if (composer.inserting) {
                        composer.createNode(nodeFactory);
                    } else {
                        composer.useNode();
                    }
                    StateSupport.update(setPolicy, composer, chipsPolicy);
                    StateSupport.update(setLocals, composer, chipsLocals);
                    StateSupport.update(setKeyHash, composer, chipsKeyHash);
                    StateSupport.updateKeyHash(composer);
                    StateSupport.update(setModifier, composer, chipsModifier);
                    composer.startReplaceGroup(-1507382513);
                    // The currency list is fixed at two entries. Each chip's SelectAction is keyed
                    // on the currency string with composer.changed.
                    for (String currency : CollectionsKt.listOf(new String[]{"USDT", "USDC"})) {
                        boolean isSelected = Intrinsics.areEqual((String) selectedCurrency.getValue(), currency);
                        boolean currencyChanged = composer.changed(currency);
                        Object selectValue = composer.rememberedValue();
                        if (currencyChanged || selectValue == empty) {
                            selectValue = new SelectAction(currency, selectedCurrency, (byte) 21);
                            composer.updateRememberedValue(selectValue);
                        }
                        Function0 onSelect = (Function0) selectValue;
                        ComposableBlock label = Lambdas.composable(1861463328, new ChipLabel(currency, (byte) 4), composer);
                        Chips.filterChip(isSelected, onSelect, label, null, false, null, null, null, null, composer, 384);
                    }
                    composer.end(false);
                    composer.end(true);
                    Units.spacer(composer, Sizes.height(base, 12.0F));
                    Texts.text("\u7f51\u7edc", null, AppColors.muted, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24582,
                            262122);
                    composer.startReplaceGroup(1880606614);
                    // One bordered, clickable row per network offered for the current currency, in
                    // sorted order. The selected row gets an accent border and a check mark.
                    for (NetworkOption network : (List<NetworkOption>) sortedNetworks) {
                        boolean isSelected = Intrinsics.areEqual((String) selectedNetwork.getValue(), network.id);
                        UiModifier itemPadding = CommonSupport.paddingHorizontal(Sizing.fillWidth, 0.0F, 4.0F, 1);
                        long borderColor = isSelected ? AppColors.accent : AppColors.surface;
                        RoundedShape shape = CornerShapes.rounded(10.0F);
                        SolidBrush brush = new SolidBrush(borderColor);
                        UiModifier bordered = itemPadding.then(new BorderModifier(1.0F, brush, shape));
                        boolean networkChanged = composer.changedInstance(network);
                        Object selectValue = composer.rememberedValue();
                        if (networkChanged || selectValue == empty) {
                            // The SelectAction holds the network and the selectedNetwork state. It
                            // is rebuilt when the network instance changes.
                            selectValue = new SelectAction(network, selectedNetwork, (byte) 22);
                            composer.updateRememberedValue(selectValue);
                        }
                        UiModifier itemModifier = CommonSupport.padding(ModifierExtras.clickable(bordered, false, null, (Function0) selectValue, 15), 14.0F, 14.0F);
                        MeasurePolicy itemPolicy = RowLayout.policy(start, top, composer, 0);
                        int itemKeyHash = Long.hashCode(composer.compoundKeyHash);
                        Map itemLocals = composer.currentLocals();
                        UiModifier itemMaterialized = UiSupport.materialize(composer, itemModifier);
                        composer.startReusableNode();
                        if (composer.inserting) {
                            composer.createNode(nodeFactory);
                        } else {
                            composer.useNode();
                        }
                        StateSupport.update(setPolicy, composer, itemPolicy);
                        StateSupport.update(setLocals, composer, itemLocals);
                        StateSupport.update(setKeyHash, composer, itemKeyHash);
                        StateSupport.updateKeyHash(composer);
                        StateSupport.update(setModifier, composer, itemMaterialized);
                        // The name and fee-note column has weight 1, so the check mark stays at
                        // the row's end.
                        WeightModifier weight = new WeightModifier(1.0F, true);
                        MeasurePolicy textPolicy = ColumnLayout.policy(verticalTop, alignStart, composer, 0);
                        int textKeyHash = Long.hashCode(composer.compoundKeyHash);
                        Map textLocals = composer.currentLocals();
                        UiModifier textModifier = UiSupport.materialize(composer, weight);
                        composer.startReusableNode();
                        if (composer.inserting) {
                            composer.createNode(nodeFactory);
                        } else {
                            composer.useNode();
                        }
                        StateSupport.update(setPolicy, composer, textPolicy);
                        StateSupport.update(setLocals, composer, textLocals);
                        StateSupport.update(setKeyHash, composer, textKeyHash);
                        StateSupport.updateKeyHash(composer);
                        StateSupport.update(setModifier, composer, textModifier);
                        String networkName = network.name;
                        long nameSize = Units.sp(15);
                        Texts.text(networkName, null, 0L, nameSize, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262126);
                        // Ids missing from networkFeeNotes fall back to an empty string, so the
                        // row still has two lines.
                        String feeNote = (String) PurchaseScreens.networkFeeNotes.get(network.id);
                        if (feeNote == null) {
                            feeNote = "";
                        }
                        Texts.text(feeNote, null, AppColors.muted, Units.sp(12), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262122);
                        composer.end(true);
                        if (isSelected) {
                            composer.startReplaceGroup(-1616312600);
                            Texts.text("\u2713", null, AppColors.accent, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer, 6, 262138);
                        } else {
                            composer.startReplaceGroup(1433955394);
                        }
                        composer.end(false);
                        composer.end(true);
                    }
                    composer.end(false);
                    Units.spacer(composer, Sizes.height(base, 16.0F));
                    // Creating an order needs no order already in flight and a chosen network. A
                    // plan is always present in this branch.
                    boolean canCreate = !(Boolean) creating.getValue() && (String) selectedNetwork.getValue() != null;
                    UiModifier fillWidth = Sizing.fillWidth;
                    // CreateOrderAction is rebuilt when the scope, context or selected plan
                    // instance changes. It also gets the creating, error, network, currency and
                    // payment states.
                    boolean createChanged = composer.changedInstance(scope) | composer.changedInstance(context) | composer.changedInstance(selectedPlan);
                    Object createValue = composer.rememberedValue();
                    if (createChanged || createValue == empty) {
                        createValue = new CreateOrderAction(scope, creating, error, context, selectedPlan, selectedNetwork, selectedCurrency, paymentState);
                        composer.updateRememberedValue(createValue);
                    }
                    Widgets.button((Function0) createValue, fillWidth, canCreate, null, null, null, null, null, Lambdas.composable(-876647121, new LoadingLabel(creating, (byte) 7), composer),
                            composer, 805306416, 504);
                    composer.end(false);
                } else {
                    // With no plan, the loading text shows only while error is null. Once an error
                    // is set, this spot stays empty and the shared error line below shows the
                    // message.
                    if ((String) error.getValue() == null) {
                        composer.startReplaceGroup(-1829392142);
                        Texts.text("\u52a0\u8f7d\u4e2d\u2026", null, AppColors.muted, 0L, null, null, 0L, 0L, 0, false, 0, 0, null, composer,
                                6, 262138);
                        composer.end(false);
                    } else {
                        composer.startReplaceGroup(-1829323911);
                        composer.end(false);
                    }
                }
                composer.end(false);
            } else {
                composer.startReplaceGroup(-1829306086);
                // Built once over paymentState, which is itself a remembered state object.
                Object onChangeValue = composer.rememberedValue();
                if (onChangeValue == empty) {
                    onChangeValue = new ValueSetter(paymentState, (byte) 9);
                    composer.updateRememberedValue(onChangeValue);
                }
                // 390 is the flags value analyzed in PaymentStatusContent's dirty computation.
                PaymentStatusContent(pendingPayment, (Function1) onChangeValue, composer, 390);
                composer.end(false);
            }
            // The same error state is handed to DataLoadTask and CreateOrderAction, and is shown
            // after whichever branch is on screen.
            String errorText = (String) error.getValue();
            if (errorText == null) {
                composer.startReplaceGroup(-1829226758);
                composer.end(false);
            } else {
                composer.startReplaceGroup(-1829226757);
                Units.spacer(composer, Sizes.height(base, 10.0F));
                Texts.text(errorText, null, AppColors.error, Units.sp(13), null, null, 0L, 0L, 0, false, 0, 0, null, composer, 24576, 262122);
                composer.end(false);
            }
            composer.end(true);
        } else {
            composer.skipToGroupEnd();
        }
        // The restart block re-invokes PurchaseContent with onBack and the original flags.
        RestartScope restartScope = composer.endRestartGroup();
        if (restartScope != null) {
            restartScope.updateBlock = new PurchaseRestart(onBack, flags, (byte) 6);
        }
    }

    /**
     * Messages from ApiException reach the user as they are. Any other throwable, and null,
     * get one fixed fallback message.
     */
    public static final String getErrorMessage(Throwable error) {
        ApiException userError;
        if (error instanceof ApiException) {
            userError = (ApiException) error;
        } else {
            userError = null;
        }
        // The message comes straight from getUserMessage. Every other case, null included, returns
        // the fixed text below.
        if (userError != null) {
            return userError.getUserMessage();
        }
        return "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668";
    }

    /**
     * label is both the clip description and the suffix of the toast text.
     */
    public static final void copyToClipboard(Context context, String label, String text) {
        // Uses the typed getSystemService lookup for ClipboardManager and sets a plain-text clip.
        // The label is its description.
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(label, text));
        // The toast shows a fixed prefix followed by label, for a short duration.
        Toast.makeText(context, "\u5df2\u590d\u5236".concat(label), Toast.LENGTH_SHORT).show();
    }

    // Encodes the contents as a 512x512 QR code with a one-module margin
    public static Bitmap createQrBitmap(String contents) {
        try {
            // The margin hint of 1 keeps a one-module quiet zone inside the 512 by 512 output,
            // instead of the encoder's default.
            Map hints = Collections.singletonMap(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, 512, 512, hints);
            // One int per pixel: 512 × 512 = 262144, filled in row-major order.
            int[] pixels = new int[262144];
            for (int i = 0; i < 262144; i++) {
                // x is the column and i / 512 the row. Example: i = 513 gives x = 1, y = 1. Set
                // modules become black and others white.
                int x = i % 512;
                pixels[i] = matrix.get(x, i / 512) ? Color.BLACK : Color.WHITE;
            }
            // Builds an ARGB_8888 bitmap from the pixel array, 512 wide with a stride of 512.
            return Bitmap.createBitmap(pixels, 512, 512, Bitmap.Config.ARGB_8888);
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked ones included, without wrapping, so callers
            // see WriterException and the rest as they were thrown.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it never throws ClassCastException and the
        // original object is thrown unchanged. The method never returns normally, and its
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
