/*
 * Creates the folio model objects, each in the same three steps: construct it from its descriptor
 * or receipt, inject the application graph's dependencies into it, then call postConstruct. That
 * order means postConstruct always runs on an object that has already been injected. Child objects
 * receive their parent folio, and a folio receives this factory.
 */
package bravimex.hub.model;

import bravimex.hub.model.vo.ArticleDescriptor;
import bravimex.hub.model.vo.FolioDescriptor;
import bravimex.hub.model.vo.SectionDescriptor;
import bravimex.hub.purchasing.Receipt;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioFactory {
    /**
     * The application graph used to inject every object this factory builds.
     */
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public FolioFactory() {
    }

    public Folio createFolio(FolioDescriptor folioDescriptor) {
        Folio folio = new Folio(folioDescriptor, this);
        applicationGraph.inject(folio);
        folio.postConstruct();
        return folio;
    }

    public Article createArticle(ArticleDescriptor articleDescriptor,
            Folio folio) {
        Article article = new Article(articleDescriptor, folio);
        applicationGraph.inject(article);
        article.postConstruct();
        return article;
    }

    public OtherFolioPart createOtherFolioPart(
            ArticleDescriptor articleDescriptor, Folio folio) {
        OtherFolioPart otherFolioPart = new OtherFolioPart(articleDescriptor,
                folio);
        applicationGraph.inject(otherFolioPart);
        otherFolioPart.postConstruct();
        return otherFolioPart;
    }

    public Section createSection(SectionDescriptor sectionDescriptor,
            Folio folio) {
        Section section = new Section(sectionDescriptor, folio);
        applicationGraph.inject(section);
        section.postConstruct();
        return section;
    }

    public Subscription createSubscription(Receipt rec) {
        Subscription subscription = new Subscription(rec);
        applicationGraph.inject(subscription);
        subscription.postConstruct();
        return subscription;
    }
}
