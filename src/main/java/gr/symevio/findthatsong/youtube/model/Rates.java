/*
 * Mutable holder for six whole-number counters, filled through the six-argument constructor or
 * through the setters after the empty constructor.
 */
package gr.symevio.findthatsong.youtube.model;

public class Rates {
	/**
	 * Fields are package-private, so classes in this package can change them without the setters.
	 */
	long num;
	long view;
	long dislike;
	long like;
	long favorite;
	/**
	 * Stored as a long, so it holds whole numbers only.
	 */
	long average;
	/**
	 * All parameters are long, so swapping two arguments still compiles; keep the declared order.
	 */
	public Rates(long num, long view, long dislike, long like,
			long favorite, long average) {
		super();
		this.num = num;
		this.view = view;
		this.dislike = dislike;
		this.like = like;
		this.favorite = favorite;
		this.average = average;
	}
	public long getNum() {
		return num;
	}
	public void setNum(long num) {
		this.num = num;
	}
	public long getView() {
		return view;
	}
	public void setView(long view) {
		this.view = view;
	}
	public long getDislike() {
		return dislike;
	}
	public void setDislike(long dislike) {
		this.dislike = dislike;
	}
	public long getLike() {
		return like;
	}
	public void setLike(long like) {
		this.like = like;
	}
	public long getFavorite() {
		return favorite;
	}
	public void setFavorite(long favorite) {
		this.favorite = favorite;
	}
	public long getAverage() {
		return average;
	}
	public void setAverage(long average) {
		this.average = average;
	}
	/**
	 * Leaves every counter at zero until a setter is called.
	 */
	public Rates() {
		super();
	}
}
