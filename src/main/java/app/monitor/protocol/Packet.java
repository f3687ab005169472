package app.monitor.protocol;

public class Packet {
	private int code;
	private String detail;
	private String message;
	private int size;	
	
	public Packet(int code, String message) {
		this.code = code;	
		this.message = message;		
	}
	
	public Packet(int code, String message, String detail, int size) {
		this.code = code;	
		this.message = message;	
		this.detail = detail;
		this.size = size;
	}
	
	public String getDetail() {
		return detail;
	}
	
	public int getCode() {
		return code;
	}
	
	public int getSize() {
		return size;
	}
	public String getMessage() {
		return message;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public String toString() {
		return message + '\u0000';
	}
}
