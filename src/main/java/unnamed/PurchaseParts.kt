/*
 * Holds the callable objects the purchase screens hand to their widgets: selections, copy actions,
 * labels, a chain sort, the two network actions and restart lambdas. Both network actions follow
 * one pattern: raise a busy flag, clear the error, call ApiService inside runCatching, store
 * either the result or PurchaseScreens.getErrorMessage of the failure, then drop the flag. The
 * restart lambdas re-enter their screen function with bit 1 OR-ed into the stored flags.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The purchase screens' own pieces: actions, labels, the chain order and the restart lambdas.

/** Tag 20 selects a plan's id, 21 a currency, 22 a network's id. */
class SelectAction(private val value: Any, private val state: MutableValue, private val tag: Byte) : () -> Unit {
    /**
     * Any tag other than 20 and 22 stores the value itself, so a currency string is stored as
     * passed.
     */
    override fun invoke() {
        state.value = when (tag.toInt()) {
            20 -> (value as Plan).id
            22 -> (value as NetworkOption).id
            else -> value
        }
    }
}

/** Tag 1 copies the amount exactly as the server sent it, tag 0 the address. */
class CopyPaymentField(private val context: Context, private val payment: Payment, private val tag: Byte) : () -> Unit {
    override fun invoke() {
        // Any tag other than 1 copies the address.
        if (tag.toInt() == 1) PurchaseScreens.copyToClipboard(context, "金额", payment.amount)
        else PurchaseScreens.copyToClipboard(context, "地址", payment.address)
    }
}

/** A button's label, its busy form while [busy] holds true: tag 6 submits, tag 7 creates an order. */
class LoadingLabel(private val busy: MutableValue, private val tag: Byte) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) {
        val loading = busy.value as Boolean
        // Any tag other than 6 shows the order-creation wording.
        val text = if (tag.toInt() == 6) (if (loading) "提交中…" else "提交") else (if (loading) "创建中…" else "创建订单")
        Texts.text(text, composer = composer)
    }
}

/**
 * Shows only the currency, and the tag is ignored.
 */
class ChipLabel(private val currency: String, tag: Byte) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) = Texts.text(currency, composer = composer)
}

/** The order number, which support asks for with the transaction hash. */
class SectionContent(private val payment: Payment, tag: Byte) : (UiComposer, Int) -> Unit {
    override fun invoke(composer: UiComposer, changed: Int) =
        Texts.text("订单号 " + payment.id, color = AppColors.muted, fontSize = Units.sp(12), composer = composer)
}

/** Networks in the order of [PurchaseScreens.supportedChains]. */
class ChainOrderComparator(tag: Byte) : Comparator<Any?> {
    /**
     * A chain id missing from supportedChains has index -1 and sorts before every listed chain.
     * With indices 2 and 0 the result is 2, so b comes first.
     */
    override fun compare(a: Any?, b: Any?) =
        PurchaseScreens.supportedChains.indexOf((a as NetworkOption).id) - PurchaseScreens.supportedChains.indexOf((b as NetworkOption).id)
}

class CreateOrderAction(
    private val scope: CoroutineScope,
    private val creating: MutableValue,
    private val error: MutableValue,
    private val context: Context,
    private val plan: Plan,
    private val network: MutableValue,
    private val currency: MutableValue,
    private val payment: MutableValue,
) : () -> Unit {
    override fun invoke() {
        // The flags change only once the coroutine starts, and network and currency are read at
        // request time, not when the action was built.
        scope.launch {
            creating.value = true
            error.value = null
            // The casts sit inside runCatching, so a network or currency that is not a string ends
            // up as an error message.
            runCatching { ApiService.createOrder(context, plan.id, network.value as String, currency.value as String) }
                .onSuccess { payment.value = it }
                .onFailure { error.value = PurchaseScreens.getErrorMessage(it) }
            // Reached on success and on failure alike, because runCatching has absorbed any
            // exception.
            creating.value = false
        }
    }
}

class SubmitTxHashAction(
    private val scope: CoroutineScope,
    private val submitting: MutableValue,
    private val error: MutableValue,
    private val context: Context,
    private val payment: Payment,
    private val txHash: MutableValue,
    private val onPaymentChange: (Any?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            submitting.value = true
            error.value = null
            // The hash is trimmed before sending, and whatever claimOrder returns goes to
            // onPaymentChange so the caller can replace its payment.
            runCatching { ApiService.claimOrder(context, payment.id, (txHash.value as String).trim()) }
                .onSuccess { onPaymentChange(it) }
                .onFailure { error.value = PurchaseScreens.getErrorMessage(it) }
            submitting.value = false
        }
    }
}

object PaymentCompletion {
    /** The plan is on: refresh the account summary the settings screen shows. */
    suspend fun onPaid(context: Context) {
        // Any exception from the refresh reaches the caller.
        AccountRepository.refresh(context)
    }
}

/** The purchase screens' static labels. */
object Helpers {
    /**
     * Built once as fields, so every screen that shows these labels shares the same instances.
     */
    @JvmField val copyAmountLabel = ComposableBlock(-1524431104, false) { c, _ -> Texts.text("复制", composer = c) }
    @JvmField val copyAddressLabel = ComposableBlock(1043585287, false) { c, _ -> Texts.text("复制地址", composer = c) }
    @JvmField val txHashLabel = ComposableBlock(-1916374562, false) { c, _ -> Texts.text("交易哈希", composer = c) }
}

class PaymentStatusRestart(private val payment: Payment, private val onPaymentChange: (Any?) -> Unit, private val flags: Int, tag: Byte) :
    (UiComposer, Int) -> Unit {
    /**
     * Sets bit 1 of the flags on each re-entry, whatever the incoming changed value is.
     */
    override fun invoke(composer: UiComposer, changed: Int) = PurchaseScreens.PaymentStatusContent(payment, onPaymentChange, composer, flags or 1)
}

class PlanCardRestart(private val plan: Plan, private val selected: Boolean, private val monthlyPlan: Plan?, private val onClick: () -> Unit,
                      private val flags: Int) : (UiComposer, Int) -> Unit {
    /**
     * Re-enters the card with the captured plan, selection and click action.
     */
    override fun invoke(composer: UiComposer, changed: Int) = PurchaseScreens.PlanCard(plan, selected, monthlyPlan, onClick, composer, flags or 1)
}

class PurchaseRestart(private val onBack: () -> Unit, private val flags: Int, tag: Byte) : (UiComposer, Int) -> Unit {
    /**
     * Re-enters the purchase content with the captured back action.
     */
    override fun invoke(composer: UiComposer, changed: Int) = PurchaseScreens.PurchaseContent(onBack, composer, flags or 1)
}
