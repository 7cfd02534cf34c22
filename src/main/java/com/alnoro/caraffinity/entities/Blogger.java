package com.alnoro.caraffinity.entities;

import java.util.List;
import java.util.Map;

/**
 * A blogger's profile: the user keys of the blogger map, with the blogger's articles, garage and
 * ranking.
 */
public class Blogger extends User {

    private final List<BlogArticle> articleList;
    private final Garage garage;
    private final Integer ranking;

    public Blogger(Map<String, Object> inputMap, List<BlogArticle> articleList, Garage garage, Integer ranking) {
        super(inputMap);
        this.articleList = articleList;
        this.garage = garage;
        this.ranking = ranking;
    }

    public List<BlogArticle> getArticleList() {
        return articleList;
    }

    public Garage getGarage() {
        return garage;
    }

    public Integer getRanking() {
        return ranking;
    }
}
