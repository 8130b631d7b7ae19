package app.widget;

public class ResultConverter<R> implements h.f_2<R, h.h_2<R>> {

    @Override
    public h.h_2<R> b_5(h.h_2<R> task) {
        if (task.r()) {
            return h.h_2.e();
        } else if (task.t()) {
            return h.h_2.m(task.o());
        }
        return h.h_2.n(task.p());
    }

}
