package kd.pmgt.pmbs.business.helper.project;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public class ProjectF7FilterHelper {

    public static QFilter getProjectQFilter() {
        throw new UnsupportedOperationException("issue 5");
    }

    public static Set<Long> getOtherCloudProjectIdList(List<Long> orgIds) {
        throw new UnsupportedOperationException("issue 5");
    }
}
