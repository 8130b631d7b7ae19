package app.widget;

public class ResultConverter<R> implements bolts.Continuation<R, bolts.Task<R>> {

    @Override
    public bolts.Task<R> then(bolts.Task<R> task) {
        if (task.isCancelled()) {
            return bolts.Task.cancelled();
        } else if (task.isFaulted()) {
            return bolts.Task.forError(task.getError());
        }
        return bolts.Task.forResult(task.getResult());
    }

}
