package kd.pmgt.pmbs.business.service.budgetreg;

import java.util.List;

/** Registers forms as bill nodes of the bill structure tree. */
public class OuterBillRegisterService {

    public void dealOuterBill(List<String> numbers, String insideNodeId) {
        throw new UnsupportedOperationException("issue 8");
    }
}
