/*
 * Resumption object for AccelVpnService.startVpn: invokeSuspend stores the delivered result, sets
 * the sign bit of state, then re-enters startVpn with null arguments and itself as continuation.
 */
package unnamed;

import app.accel.vpn.AccelVpnService;

public final class VpnStartContinuation extends Continuation2 {
    public String savedText;

    public Object result;

    public int state;

    public final AccelVpnService service;

    public VpnStartContinuation(AccelVpnService service, Continuation2 completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        state |= 0x80000000;
        int stability = AccelVpnService.STABILITY;
        return service.startVpn(null, null, this);
    }
}
