package atws.shared.futurespread;

public interface FutureSpreadDataListener {
}
